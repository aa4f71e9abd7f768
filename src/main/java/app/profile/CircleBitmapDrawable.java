/*
 * A Drawable that paints a bitmap clipped to an oval filling its bounds, with an optional stroked
 * border. Each constructor passes the bitmap to initialize, which scales it to the bounds, wraps
 * it in a clamped BitmapShader on bitmapPaint and sets up the border paint. imageBounds follows
 * the drawable's bounds, while strokeBounds is the oval actually drawn; setBordered,
 * setBorderWidth and onBoundsChange recompute it through computeDrawBounds.
 */
package app.profile;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CircleBitmapDrawable extends Drawable {
    private final Paint bitmapPaint;
    private Bitmap bitmap;
    private RectF imageBounds;
    private RectF strokeBounds;
    private final Paint borderPaint = new Paint();
    private boolean bordered = false;

    public CircleBitmapDrawable(Resources res, int resId) {
        this.bitmapPaint = new Paint();
        this.setBitmap(BitmapFactory.decodeResource(res, resId));
    }

    public CircleBitmapDrawable(Bitmap bitmap) {
        this.bitmapPaint = new Paint();
        this.setBitmap(bitmap);
    }

    public CircleBitmapDrawable(Bitmap bitmap, Rect bounds) {
        this.bitmapPaint = new Paint();
        this.initialize(bitmap, bounds);
    }

    private RectF computeDrawBounds() {
        if (!this.bordered) {
            // Unbordered, strokeBounds becomes the very same RectF as imageBounds, not a copy.
            return this.imageBounds;
        } else {
            this.strokeBounds = new RectF(this.imageBounds);
            // A stroke is centred on its path, so insetting by half its width keeps the border
            // inside the image: a 4px border on 0..100 bounds is drawn on an oval spanning 2..98.
            this.strokeBounds.inset(this.borderPaint.getStrokeWidth() / 2.0F, this.borderPaint.getStrokeWidth() / 2.0F);
            return this.strokeBounds;
        }
    }

    private void setBitmap(Bitmap bitmap) {
        // The bitmap's own size becomes the bounds, so the drawable starts at its natural size.
        this.initialize(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
    }

    private void initialize(Bitmap bitmap, Rect bounds) {
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setColor(-6776681);
        this.borderPaint.setAntiAlias(true);
        // imageBounds must exist before setBounds runs, because setBounds calls onBoundsChange
        // when the bounds differ from the current ones, and that copies into imageBounds.
        this.imageBounds = new RectF(bounds);
        this.setBounds(bounds);
        // Scaled without filtering to exactly the bounds' width and height, which are then what
        // the intrinsic size methods report; CLAMP repeats edge pixels past the bitmap.
        this.bitmap = Bitmap.createScaledBitmap(bitmap, bounds.width(), bounds.height(), false);
        this.bitmapPaint.setAntiAlias(true);
        this.bitmapPaint.setDither(true);
        this.bitmapPaint.setShader(new BitmapShader(this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    public void setBorderWidth(float width) {
        this.borderPaint.setStrokeWidth(width);
        this.strokeBounds = this.computeDrawBounds();
    }

    @Override
    public void draw(Canvas canvas) {
        // Only the oval shows the shader's bitmap, and the border is drawn second so it sits on
        // top.
        canvas.drawOval(this.strokeBounds, this.bitmapPaint);
        if (this.bordered) {
            canvas.drawOval(this.strokeBounds, this.borderPaint);
        }
    }

    public void setBordered(boolean isBordered) {
        this.bordered = isBordered;
        this.strokeBounds = this.computeDrawBounds();
    }

    @Override
    public int getAlpha() {
        return this.bitmapPaint.getAlpha();
    }

    @Override
    public int getIntrinsicHeight() {
        return this.bitmap.getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return this.bitmap.getWidth();
    }

    @Override
    public int getOpacity() {
        // Translucent, because the area outside the oval stays transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        this.imageBounds.set(bounds);
        this.strokeBounds = this.computeDrawBounds();
        super.onBoundsChange(bounds);
    }

    @Override
    public void setAlpha(int alpha) {
        // Invalidates only when the alpha actually changes.
        if (this.bitmapPaint.getAlpha() != alpha) {
            this.bitmapPaint.setAlpha(alpha);
            this.invalidateSelf();
        }

    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        this.bitmapPaint.setColorFilter(filter);
        this.invalidateSelf();
    }
}
