/*
 * Hosts at most one callout bubble and one overlay view as children of a FrameLayout that always
 * measures to the full display size. showCallout creates the bubble through its CalloutBuilder,
 * listens for its dismissal, and registers a global layout listener and a key listener. After
 * that, any key, any touch reaching the container itself, a hidden bubble or a detach from the
 * window dismisses the callout. DismissHandler is where the shown callout is forgotten and its
 * view removed. The overlay path is separate: showOverlay and dismissOverlay add and remove its
 * view directly.
 */
package overlay;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class CalloutContainer extends FrameLayout implements View.OnKeyListener
{
    private DismissHandler dismissListener;
    private GlobalLayoutHandler globalLayoutListener = null;
    private int screenHeight;
    private int screenWidth;
    private CalloutBuilder visibleCallout = null;
    private Overlay visibleOverlay = null;

    public CalloutContainer(Context context) {
        super(context);
        init(context);
    }

    /**
     * Reads the display size once, and onMeasure reports this size regardless of the specs.
     * setWillNotDraw(false) makes the framework run this view's own drawing, which FrameLayout
     * skips by default.
     */
    private void init(Context context) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        dismissListener = new DismissHandler();
        globalLayoutListener = new GlobalLayoutHandler();

        this.setWillNotDraw(false);
    }

    public boolean hasCallout() {
        return visibleCallout != null;
    }

    /**
     * Only asks the builder to dismiss. visibleCallout is cleared later by DismissHandler, so
     * hasCallout stays true until the bubble reports its dismissal.
     */
    public void dismissCallout() {
        if (visibleCallout != null) {
            visibleCallout.dismiss();
        }
    }

    public CalloutBuilder getVisibleCallout() { return visibleCallout; }

    public Overlay getVisibleOverlay() {
        return visibleOverlay;
    }

    public void dismissOverlay() {
        if(visibleOverlay != null){
            Overlay2 overlayView = visibleOverlay.getOverlayView();
            if(overlayView != null) {
                overlayView.dismiss();
                this.removeView(overlayView);
            }
            visibleOverlay = null;
        }
    }

    /**
     * Replaces any shown callout. Null or empty text throws IllegalStateException after the
     * previous callout has already been dismissed, and before any new state is set.
     */
    public void showCallout(CalloutBuilder overlay) {
        dismissCallout();
        if (null == overlay) {
            dismissCallout();
            return;
        }
        if (TextUtils.isEmpty(overlay.getText())) {
            throw new IllegalStateException("Callout text cannot be null or empty string.");
        }

        visibleCallout = overlay;

        final Tooltip bubble = visibleCallout.createBubble(getContext());
        bubble.addDismissListener(dismissListener);
        this.addView(bubble);
        bubble.show();
        getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        // Focus lets the key listener receive key events, and onKey dismisses the callout on any
        // key.
        if (!hasFocus()) {
            setFocusable(true);
            requestFocus();
        }
        setOnKeyListener(this);
    }

    public void showOverlay(Overlay overlay) {
        dismissOverlay();
        if(overlay == null) {
            visibleOverlay = null;
            return;
        }

        if (TextUtils.isEmpty(overlay.getTitle())) {
            throw new IllegalStateException("Overlay text cannot be null or empty string.");
        }

        visibleOverlay = overlay;
        Overlay2 overlayView = visibleOverlay.getOverlayView();
        this.addView(overlayView);
        // bringToFront moves the overlay to the end of the child order, so it draws above a
        // callout bubble.
        overlayView.bringToFront();
        overlayView.show();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers the layout listener again when the view is attached while a callout is still
        // recorded.
        if (visibleCallout != null) {
            getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        dismissCallout();
        dismissOverlay();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onKey(final View view, final int keyCode, final KeyEvent event) {
        dismissCallout();
        clearFocus();
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // On every layout pass, the container's on-screen top is forwarded as the bubble's arrow
        // offset; for example, 63 when the container sits under a 63-pixel status bar.
        super.onLayout(changed, left, top, right, bottom);
        int[] loc = new int[2];
        this.getLocationOnScreen(loc);

        if (visibleCallout != null) {
            visibleCallout.setStatusBarOffset(loc[1]);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children are measured against the incoming specs, while the container itself always
        // reports the display size read in init.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(screenWidth, screenHeight);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // A touch that reaches the container itself dismisses the callout, and FrameLayout's
        // default handling still runs afterward.
        dismissCallout();
        return super.onTouchEvent(event);
    }

    private class DismissHandler implements CalloutDismissListener
    {
        @Override
        public void onDismiss() {
            // createBubble acts as a lookup here because it returns the builder's current bubble,
            // and CalloutBuilder.dismiss clears that field only after calling bubble.dismiss.
            // Unregistering the listener and removing the view leaves no stale bubble in the
            // container.
            final Tooltip view = visibleCallout.createBubble(getContext());
            getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            visibleCallout = null;
            removeView(view);
            view.removeDismissListener(dismissListener);
        }
    }

    private class GlobalLayoutHandler implements ViewTreeObserver.OnGlobalLayoutListener
    {
        @Override
        public void onGlobalLayout() {
            if (visibleCallout != null) {
                Tooltip v = visibleCallout.createBubble(getContext());
                // A bubble hidden by other code is treated as dismissed; the listener removes
                // itself before dismissing.
                if(v.getVisibility() != VISIBLE) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    dismissCallout();
                }
            }
        }
    }

}
