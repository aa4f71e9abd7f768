/*
 * Fits a highlight around a target view from that view's size, the chosen shape and padding scaled
 * by density, and takes its offset from the view's on-screen position. Bounds are recomputed when
 * it is built, on hide(), and when its layout changes, and onMeasure sizes it to those bounds.
 */
package overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

@SuppressLint("ViewConstructor")
class ViewHighlight extends SpotlightView {

    private View targetView;
    private int padding;

    /**
     * Constructor
     *
     * @param context context to use
     */
    ViewHighlight(Context context, View view, Overlay.Shape shape, DisplayMetrics metrics, int padding) {
        super(context, new Rect(), shape, metrics);
        this.padding = padding;
        targetView = view;
        updateBounds();
    }

    /**
     * For example, padding 10 at density 2 gives 20 pixels. A 100x60 view shaped as a circle then
     * has radius 50 and circle radius 70 around the centre (50,30), which gives bounds
     * (-20,-40,120,100).
     */
    private void updateBounds() {
        float density = displayMetrics.density;
        int paddingPix = (int) (padding * density + 0.5f);

        int viewWidth = targetView.getWidth();
        int viewHeight = targetView.getHeight();

        switch (getShape()) {
            case RECTANGLE:
                // Bounds are relative to the target's top-left corner, so the padding pushes them
                // into negative coordinates.
                setBounds(0 - paddingPix, 0 - paddingPix,
                        viewWidth + paddingPix, viewHeight + paddingPix);
                break;
            case CIRCLE:
                int radius = Math.max(viewWidth, viewHeight) / 2;
                int circleRadius = radius + paddingPix;
                int centerX = targetView.getWidth() / 2;
                int centerY = targetView.getHeight() / 2;
                setBounds(centerX - circleRadius,
                        centerY - circleRadius,
                        centerX + circleRadius,
                        centerY + circleRadius);
                break;
            default:
                throw new UnsupportedOperationException("Unhandled highlight shape type");
        }

        int[] screenLocation = new int[2];
        targetView.getLocationOnScreen(screenLocation);

        setOffset(screenLocation[0], screenLocation[1]);
    }

    @Override
    public Rect getBounds() {
        return super.getBounds();
    }

    /**
     * Also recomputes the bounds, so that a moved or resized target is tracked.
     */
    @Override
    public void hide() {
        super.hide();
        updateBounds();
    }

    public View getTargetView() {
        return targetView;
    }

    /**
     * Only stores the value; the bounds change on the next updateBounds.
     */
    public void setPadding(int padding) {
        this.padding = padding;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed)
            updateBounds();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getBounds().width(), getBounds().height());
    }
}
