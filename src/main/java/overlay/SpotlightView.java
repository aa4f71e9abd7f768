/*
 * Marks a rectangular or oval area as a cut-out by drawing the shape with PorterDuff CLEAR, which
 * sets the covered pixels to transparent. The constructor splits the given screen rectangle into
 * origin-based bounds for the drawable and an offset that positions the view, and onMeasure sizes
 * the view to those bounds. animateIn runs a scale value from 0 to 1 and invalidates the parent on
 * each frame.
 */
package overlay;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.OvershootInterpolator;

class SpotlightView extends View {

    private Overlay.Shape shape;
    DisplayMetrics displayMetrics = null;
    private Rect bounds = null;
    private ShapeDrawable drawable;
    /**
     * Zero until animateIn or resetScale sets it; the overshoot interpolator can push it briefly
     * above 1.
     */
    private float scale = 0;
    private Point offset;

    /**
     * Return the scale of this spotlight
     *
     * @return The scale, or 0 if we haven't been yet initialized
     */
    public float getScale() {
        return scale;
    }

    public Rect getBounds() {
        return bounds;
    }

    public final Point getOffset() {
        return offset;
    }

    SpotlightView(Context context) {
        super(context);
    }

    SpotlightView(Context context, Rect bounds, Overlay.Shape shape, DisplayMetrics displayMetrics) {
        this(context);
        this.displayMetrics = displayMetrics;
        this.shape = shape;
        // Bounds keep only the width and height: for example, (100,200,150,240) becomes
        // (0,0,50,40) with offset (100,200).
        this.bounds = new Rect(0, 0, bounds.width(), bounds.height());
        this.offset = new Point(bounds.left, bounds.top);

        //Initialize the drawable
        if (shape == Overlay.Shape.CIRCLE) {
            this.drawable = new ShapeDrawable(new OvalShape());
        } else {
            // Any shape other than CIRCLE or RECTANGLE, including null, throws here.
            if (shape != Overlay.Shape.RECTANGLE) {
                throw new UnsupportedOperationException("This shape is not supported");
            }
            this.drawable = new ShapeDrawable(new RectShape());
        }
        this.drawable.setBounds(this.bounds);
        Paint p = this.drawable.getPaint();
        p.setAntiAlias(true);
        p.setColor(0xC0FFFFFF);
        // CLEAR ignores the paint colour and erases whatever lies under the shape on the canvas.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.setX(bounds.left);
        this.setY(bounds.top);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        drawable.draw(canvas);
    }

    public Overlay.Shape getShape() {
        return shape;
    }

    /**
     * Converts screen coordinates to local ones. With offset (100,200) and bounds 50x40, the point
     * (120,230) becomes (20,30) and is inside; Rect.contains excludes the right and bottom edges.
     */
    boolean containsPoint(int x, int y) {
        x = x - offset.x;
        y = y - offset.y;
        return bounds.contains(x, y);
    }

    public void hide() {
    }

    public void resetScale() {
        this.scale = 1;
    }

    public void animateIn(int delay) {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        animator.setInterpolator(new OvershootInterpolator());
        animator.setStartDelay(delay);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Only the parent is invalidated, so the parent redraws with the new scale.
                SpotlightView.this.scale = (Float) animation.getAnimatedValue();
                View p = (View) SpotlightView.this.getParent();
                if (p != null) p.invalidate();
            }
        });
        animator.start();
    }

    protected final void setBounds(int l, int t, int r, int b) {
        bounds.set(l, t, r, b);
        drawable.setBounds(bounds);
    }

    /**
     * Updates the offset and the view position together, so containsPoint stays in step with where
     * the view is placed.
     */
    protected final void setOffset(int x, int y) {
        offset.set(x, y);
        setX(x);
        setY(y);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // After a layout change, the bounds are replaced with the layout rectangle in parent
        // coordinates.
        if (changed) {
            setBounds(l, t, r, b);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured size always equals the bounds size, whatever specs the parent passes.
        setMeasuredDimension(bounds.width(), bounds.height());
    }
}
