package com.garrobex.widget.fab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Implements a basic {@link BaseFloatingButton FloatingActionButton}.
 * <p>
 * You do not need to instantiate this Class in compiled layout, inflation will do it for you.
 * </p>
 * <p>
 * This Class can also be used programmatically. Here is an example:
 * <pre>
 *  FloatingButton button = new FloatingButton(context, null);
 *  button.setColor(Color.BLUE);
 *  button.setHighlightColor(Color.CYAN);
 *  button.setIcon(R.drawable.icon);
 *  button.setIconColor(Color.YELLOW);
 *  button.setClickable(true);
 *  button.setSize(Size.LARGE);
 *  button.setIconAlpha(0.8f);
 * </pre>
 * The example above sets a button of {@link android.graphics.Color#BLUE} color with a
 * {@link android.graphics.Color#CYAN} highlight color when pressed. The icon used for it is
 * {@code R.drawable.icon} and it will be painted with a {@link android.graphics.Color#YELLOW} color.
 * The size of this button will be of {@code Size.LARGE} which is the diameter of the button.
 * Lastly, the icon transparency is set to 80% (0.8f).
 * </p>
 */
public class FloatingButton extends BaseFloatingButton {
    /**
     * Transparency value for the icon drawn on the surface of the button.
     */
    private float iconAlpha;

    /**
     * Delegates with zero style attribute and zero style resource, so only attributes from the
     * layout XML apply.
     */
    public FloatingButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    /**
     * Clipping to the outline limits drawing, including the ripple, to the round button area, even
     * when the view is larger than the button diameter.
     */
    public FloatingButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        this.setOutlineProvider(new RadiusOutlineProvider());
        this.setClipToOutline(true);
    }

    public float getIconAlpha() {
        return this.iconAlpha;
    }

    @Override
    protected void onTapped() {
        // nop
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final Bitmap icon = this.getIconBitmap();
        if (icon != null) {
            // Centers the icon at its own size, without scaling. For example, a 200 px wide canvas
            // with a 48 px icon gives left = 100 - 24 = 76.
            canvas.drawBitmap(icon, canvas.getWidth() * 0.5f - icon.getWidth() * 0.5f,
                    canvas.getHeight() * 0.5f - icon.getHeight() * 0.5f, this.getIconPaint());
        }
    }

    public void setIconAlpha(float iconAlpha) {
        this.iconAlpha = iconAlpha;
        // Maps the 0..1 value onto paint alpha 0..255, so 0.8f gives 204. Values outside 0..1 are
        // not clamped here.
        this.getIconPaint().setAlpha((int) (this.iconAlpha * 255.0f));
        this.invalidate();
    }

    private class RadiusOutlineProvider extends ViewOutlineProvider {
        @Override
        public void getOutline(View view, Outline outline) {
            final float buttonRadius = FloatingButton.this.getButtonRadius();
            final float viewWidth = view.getWidth();
            final float buttonSize = buttonRadius * 2;
            // Centers a square of the button diameter inside the view. Width 120 with radius 40
            // gives left (120 - 80) / 2 = 20 and right 100. The offset is clamped to 0 when the
            // view is smaller than the diameter.
            final int left = Math.max(0, (int) ((viewWidth - buttonSize) * 0.5f));
            final int top = Math.max(0, (int) ((view.getHeight() - buttonSize) * 0.5f));
            final int right = (int) (left + buttonSize);
            final int bottom = (int) (top + buttonSize);
            outline.setRoundRect(left, top, right, bottom, buttonRadius);
        }
    }
}
