package app.intent2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

/**
 * Image span whose drawable is sized once, in the constructor, to a fixed height while keeping its
 * aspect ratio.
 */
public class ScaledDrawableSpan extends DynamicDrawableSpan {
    private final Drawable drawable;

    public ScaledDrawableSpan(final Drawable d, final float fixedH) {
        drawable = d;
        scaleToHeight(fixedH);
    }

    /**
     * Width scales by the same factor as height. For example, intrinsic 20x40 with h = 20 gives scale
     * = 0.5 and bounds (0, 0, 10, 20).
     */
    private void scaleToHeight(final float h) {
        final float scale = h / drawable.getIntrinsicHeight();
        drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * scale), (int) h);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text,
                     int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {

        // Draw only when neither this character nor the next one is a zero width no-break space
        // and a next character exists
        if (text.charAt(start) == '\ufeff'
                || (start + 1) >= text.length() || text.charAt(start + 1) == '\ufeff') {
            return;
        }

        super.draw(canvas, text, start, end, x, top, y, bottom, paint);
    }

    @Override
    public Drawable getDrawable() {
        // Always the same pre-sized drawable, so the bounds set in the constructor are the ones
        // used to measure and draw.
        return drawable;
    }
}
