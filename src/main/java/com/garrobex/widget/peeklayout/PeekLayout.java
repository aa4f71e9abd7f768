/*
 * Lays out a toolbar pinned at the top, a peek panel laid out from the top edge down to where the
 * content begins, and the main content below, and routes touch, touchpad and nested-scroll input
 * among them. A gesture's target child is fixed at ACTION_DOWN from the pointer's Y; vertical
 * drags on the peek panel, or on the content while the peek is open, change the offset through
 * PeekController instead of reaching the child, pulling edge glows when the offset hits a limit.
 * On release the peek snaps open or closed from fling velocity and position. The controller is
 * created lazily, requests layout whenever the offset moves, and onLayout places children from
 * that offset.
 */
package com.garrobex.widget.peeklayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EdgeEffect;
import android.widget.ScrollView;

import resources.PeekDimens;
import resources.PeekStyleable;

public class PeekLayout extends ViewGroup {
    private static final String TAG = "PeekLayout";

    /**
     * Multiplier for touchpad deltas whose orientation is 0 before they move the peek, e.g. a
     * delta of 10 becomes 30.
     */
    private static int N = 3;
    /**
     * Child ids read from the layout attributes; lookupViews resolves them only for children not
     * already set through the setters.
     */
    private int toolbarResId;
    private int peekContentResId;
    private int contentResId;
    /** Toolbar that displays the peek handle. */
    private PeekOverlayToolbar toolbar;
    /** View hosting the peek content. */
    private View peekContentView;
    /** View hosting the rest of the content visible without peeking. */
    private View contentView;
    /** Height of the peek handle the user can see. */
    private int peekHeight;

    /**
     * Created lazily by ensureController; while it is null, the offset reads as 0 and the peek
     * counts as closed.
     */
    private PeekController controller;

    /**
     * Swapped with genericSlop for the duration of a touchpad event in dispatchGenericMotionEvent.
     */
    private int touchSlop;
    /**
     * Three millimetres' worth of the device's Y resolution; 0 means it has not been computed yet.
     */
    private int genericSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;

    // Edge effects shown when pulling past the peek limits.
    private EdgeEffect topEdge;
    private EdgeEffect bottomEdge;
    /**
     * Set by any non-touchpad event; while set, touchpad generic events are ignored, and
     * resetTouch clears it.
     */
    private boolean nonMouseInput;
    private boolean peekEnabled = true;
    /** True if the peek content was previously measured with non-zero height. */
    private boolean peekMeasured;

    /**
     * True once the pointer has moved more than touch slop from dragStartY in the current gesture.
     */
    private boolean dragging;
    /**
     * Set when a gesture on the peek panel asks to keep its touches; drags then go to the panel,
     * and endTouch skips settling.
     */
    private boolean interceptDisallowed;
    private boolean touchActive;
    /**
     * Child chosen at ACTION_DOWN; later events in the gesture go to it wherever the pointer is.
     */
    private View activeView;

    /**
     * Both drag anchors become -1 when the active pointer changes, which makes the next move
     * re-anchor instead of jumping.
     */
    private int lastY;

    private int dragStartY;

    /**
     * Peek offset at ACTION_DOWN, reduced by whatever content drags pull; events forwarded to the
     * content are shifted by it.
     */
    private int startPeekOffset;

    /**
     * True while peek drags are converted to offset changes, so the cancel to the peek child is
     * sent only on the first converted move.
     */
    private boolean peekScrolling;

    private InputDevice.MotionRange xRange;

    private InputDevice.MotionRange yRange;

    /**
     * Specs from the last onMeasure, reused by remeasurePeek.
     */
    private int measuredWidthSpec;
    private int measuredHeightSpec;
    private VelocityTracker velocityTracker;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    /**
     * Running total of offset change applied by scrollPeekBy in this gesture; reset at
     * ACTION_DOWN.
     */
    private int scrollOffset;

    /**
     * Set when the top glow was pulled in this gesture; it stops the ScrollView shift in
     * dispatchTouchToChild.
     */
    private boolean topOverscrolled;

    public PeekLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Styles are not applied from a default style attribute or resource, since both are passed
        // as 0.
        readAttributes(context, attrs, 0, 0);
    }

    /**
     * Finds sub-views if they have not been set directly via methods.
     */
    private void lookupViews() {
        if (peekContentView == null) {
            peekContentView = peekContentResId != View.NO_ID ? findViewById(peekContentResId) : null;
        }
        if (contentView == null) {
            contentView = contentResId != View.NO_ID ? findViewById(contentResId) : null;
            if (contentView != null) {
                // Enabled so the content dispatches its nested scrolls to this layout, which then
                // moves the peek in the nested-scroll callbacks.
                contentView.setNestedScrollingEnabled(true);
            }
        }
        if (toolbar == null && toolbarResId != View.NO_ID) {
            PeekOverlayToolbar toolbar = findViewById(toolbarResId);
            if (toolbar != null) {
                // Goes through the setter so the toolbar is re-added as a child and registered as
                // a peek listener.
                setPeekOverlayToolbar(toolbar);
            }
        }
    }

    /**
     * Stores the current touch state for later use.
     */
    private void setTouchState(int pointer, int y) {
        activePointerId = pointer;
        lastY = y;
        dragStartY = y;
    }

    /**
     * Without a controller nothing happens, not even the glow release; only the top glow is
     * released.
     */
    private void settleClosed(float velocity) {
        if (controller != null) {
            controller.animateClosed(velocity);
            releaseEdgeEffects(1);
        }
    }

    private void settleOpen(float velocity) {
        if (controller != null) {
            controller.animateOpen(velocity);
            releaseEdgeEffects(1);
        }
    }

    /**
     * Despite the name, scrollTo sets the target at once, so drags move the peek immediately. Zero
     * moves and a disabled peek are ignored.
     */
    private void animatePeekTo(int offset, int targetOffset) {
        if (offset == targetOffset || !peekEnabled) {
            return;
        }
        ensureController();
        controller.scrollTo(targetOffset);
    }

    /**
     * Throws an exception if the main content view is missing.
     * @throws IllegalStateException if the main content view is missing.
     */
    private void checkContentView() {
        if (contentView == null) {
            throw new IllegalStateException("Missing main content view");
        }
    }

    /**
     * velocityTracker must already exist here; it is created in onTouchEvent before any path that
     * can reach this method.
     */
    private void resetTouch() {
        releaseAllEdges();
        activeView = null;
        velocityTracker.clear();
        touchActive = false;
        nonMouseInput = false;
    }

    private boolean isTouchActive() {
        return touchActive;
    }

    private boolean isPeekVisible() {
        return controller != null && controller.isOpen();
    }

    /**
     * Both anchors are -1 only after resetPointer, so the next move then starts the drag at the
     * new pointer's position.
     */
    private boolean isDragPending() {
        return dragStartY != -1 || lastY != -1;
    }

    /**
     * Returns false when the device or its X or Y range is unavailable, so the event falls back to
     * default dispatch.
     */
    private boolean initGenericMotion(MotionEvent ev) {
        // Already initialized
        if (genericSlop > 0) {
            return true;
        }
        InputDevice d = ev.getDevice();
        if (d == null) {
            return false;
        }
        xRange = d.getMotionRange(MotionEvent.AXIS_X);
        yRange = d.getMotionRange(MotionEvent.AXIS_Y);
        if (xRange == null || yRange == null) {
            return false;
        }

        float res = yRange.getResolution();
        if (res <= 0) {
            //no resolution set. Set a reasonable value
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            // e.g. 160 dpi gives about 6.3 pixels per millimetre and a slop of 18 pixels.
            res = metrics.densityDpi / 25.4f; // pixels per millimetre
        }
        genericSlop = (int) (res * 3);
        return true;
    }

    /**
     * A positive dir releases only the top glow, a negative one only the bottom glow, and 0
     * neither; a redraw is posted only when an active glow was released.
     */
    private void releaseEdgeEffects(int dir) {
        boolean needsInvalidate = false;
        if (topEdge != null && !topEdge.isFinished() && dir > 0) {
            topEdge.onRelease();
            needsInvalidate = true;
        }
        if (bottomEdge != null && !bottomEdge.isFinished() && dir < 0) {
            bottomEdge.onRelease();
            needsInvalidate = true;
        }
        if (needsInvalidate) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Rounds half up for non-negative values, e.g. 12.5 becomes 13; negative values truncate
     * toward zero, so -1.7 becomes -1.
     */
    private static int roundCoordinate(float coordinate) {
        return (int) (coordinate + 0.5f);
    }

    /**
     * Updates peek offset with deltaY and notifies peek listeners.
     * @param from optional source of the event triggering the scroll
     * @param deltaY the amount to scroll
     * @return The actual amount scrolled.
     */
    private int scrollPeekBy(View from, int deltaY, boolean touch) {
        if (deltaY == 0) {
            return 0;
        }
        int offset = getPeekOffset();
        // deltaY is positive when the finger moves up, so it is subtracted: offset 100 and deltaY
        // 30 give 70, limited to the range from 0 to the content size.
        int targetOffset = Math.max(0, Math.min(offset - deltaY, getPeekContentSize()));
        animatePeekTo(offset, targetOffset);
        // dy is the real change, positive when the peek closed; e.g. from 20 with deltaY 50 the
        // target is 0, dy is 20, and the remaining 30 pulls the bottom glow. A disabled peek gives
        // dy 0, so the whole delta goes to the glow.
        int dy = -(getPeekOffset() - offset);
        if (deltaY != 0 && Math.abs(dy) < Math.abs(deltaY)) {
            // The peek cannot move any further; pull the edge effect with the remainder.
            pullEdge(deltaY - dy);
        }
        scrollOffset += dy;
        return dy;
    }

    /** Size the peek can open to, at least the toolbar height. */
    private int getPeekContentSize() {
        if (peekContentView == null) {
            return 0;
        }
        // An unmeasured or zero-height panel gives 0, so the peek cannot open until it has been
        // measured.
        if (peekContentView.getMeasuredHeight() > 0) {
            return Math.max(peekContentView.getMeasuredHeight(), getToolbarMeasuredHeight());
        }
        return 0;
    }

    private int getPeekOffset() {
        return controller != null ? controller.getOffset() : 0;
    }

    private int getToolbarMeasuredHeight() {
        return toolbar != null ? toolbar.getMeasuredHeight() : 0;
    }

    private int getToolbarSize() {
        // Visible toolbar height including its translation; the toolbar moves itself up by the
        // offset, so height 56 at Y -20 gives 36, and the result never drops below 0.
        return toolbar != null ? Math.max(0, toolbar.getMeasuredHeight() + (int) toolbar.getY()) : 0;
    }

    private static boolean isMouseEvent(MotionEvent event) {
        // Only events whose source equals the touchpad source count; combined sources do not
        // match.
        return event.getSource() == InputDevice.SOURCE_TOUCHPAD;
    }

    /**
     * Forwards or converts an event for the gesture's target child and returns whether it was
     * handled. Toolbar touches pass through, peek drags become offset changes, and content drags
     * move an open peek first before the event is shifted into the content's coordinates.
     */
    private boolean dispatchTouchToChild(View targetView, MotionEvent event, int deltaY) {
        if (targetView == null) {
            return false;
        }
        boolean handled = false;

        int toolbarSize = getToolbarSize();
        int action = event.getAction();

        if (targetView == toolbar) {
            // Touchpad events never reach the toolbar; onTouchEvent also redirects them to the
            // content.
            if (!isMouseEvent(event) && isTouchActive()) {
                handled = targetView.dispatchTouchEvent(event);
            }
        }
        else if (targetView == peekContentView) {
            if (dragging && !interceptDisallowed) {
                // Convert event to a scroll event
                boolean cancel = !peekScrolling && isTouchActive();
                if (cancel) {
                    MotionEvent release = MotionEvent.obtain(event);
                    release.setAction(MotionEvent.ACTION_CANCEL);
                    targetView.dispatchTouchEvent(release);
                    release.recycle();
                }
                peekScrolling = true;
                if (isMouseEvent(event) && event.getOrientation() == 0.0f) {
                    deltaY *= N;
                }
                scrollPeekBy(null, deltaY, true);
                handled = true;
            } else {
                peekScrolling = false;
                // Before reaching the peek child, touch coordinates are shifted up by the visible
                // toolbar height.
                int contentOffset = -toolbarSize;
                if (!isMouseEvent(event)) {
                    event.offsetLocation(0, contentOffset);
                }
                if (isTouchActive()) {
                    handled = targetView.dispatchTouchEvent(event);
                }
            }
        }
        else if (targetView == contentView) {
            boolean consumed = false;
            int pulled = 0;

            // While the peek is open, a content drag moves the peek first; consumed is true only
            // when the peek absorbed the whole delta.
            if (isPeekVisible()) {
                // Cancel the content's touch and move the peek instead
                if (!isMouseEvent(event)) {
                    MotionEvent cancelEvent = MotionEvent.obtain(
                            event.getEventTime(),
                            event.getEventTime(),
                            MotionEvent.ACTION_CANCEL,
                            event.getX(),
                            event.getY(),
                            0
                            );
                    targetView.dispatchTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                pulled = scrollPeekBy(null, deltaY, true);
                // Keeps startPeekOffset equal to the offset still open, so later events are
                // shifted by the right amount.
                startPeekOffset -= pulled;
                consumed = Math.abs(pulled) >= Math.abs(deltaY);
            }

            // e.g. a start offset of 100 and a visible toolbar of 56 shift the event by -156.
            int contentOffset = startPeekOffset > 0 ? -startPeekOffset : 0;
            contentOffset -= toolbarSize;

            // When this move has just closed the peek, the content has seen only a cancel, so a
            // synthetic ACTION_DOWN starts a fresh gesture there, placed touchSlop + 1 pixels
            // below the pointer so that the next move already exceeds that slop.
            if (action != MotionEvent.ACTION_UP && event.getActionMasked() != MotionEvent.ACTION_POINTER_UP
                    && pulled != 0 && !isPeekVisible() && !isMouseEvent(event)) {
                // Convert to a ACTION_DOWN event
                touchActive = true;
                MotionEvent down = MotionEvent.obtain(
                        event.getEventTime(),
                        event.getEventTime(),
                        MotionEvent.ACTION_DOWN,
                        event.getX(0),
                        event.getY(0) + contentOffset + touchSlop + 1,
                        0
                        );
                targetView.dispatchTouchEvent(down);
                down.recycle();
                // A tracked pointer other than id 0 is also announced to the content as a
                // pointer-down with the same shift.
                int index = event.findPointerIndex(activePointerId);
                if (index != -1 && activePointerId != 0) {
                    MotionEvent pointerDownEvent =
                            MotionEvent.obtainNoHistory(event);
                    pointerDownEvent.setAction(index << MotionEvent.ACTION_POINTER_INDEX_SHIFT | MotionEvent.ACTION_POINTER_DOWN);
                    Matrix matrix = new Matrix();
                    matrix.setTranslate(0, contentOffset + touchSlop + 1);
                    pointerDownEvent.transform(matrix);
                    targetView.dispatchTouchEvent(pointerDownEvent);
                    pointerDownEvent.recycle();
                }
            }

            // For a ScrollView content, the offset scrolled in this gesture is added back when the
            // peek was open at touch down and no top glow was pulled.
            if (contentView instanceof ScrollView
                    && startPeekOffset > 0 && !topOverscrolled) {
                contentOffset += scrollOffset;
            }

            if (!isMouseEvent(event)) {
                event.offsetLocation(0, contentOffset);
            }
            // The content gets the event only during an active gesture, when the peek did not
            // absorb the delta and is now closed; otherwise the result reports whether the peek
            // consumed it.
            if (isTouchActive() && !consumed && !isPeekVisible()) {
                handled = targetView.dispatchTouchEvent(event);
            }
            else {
                handled = consumed;
            }
        }
        return handled;
    }

    /**
     * The metrics read the layout's sizes on each call, so the controller sees remeasured heights
     * without being rebuilt.
     */
    private void ensureController() {
        if (controller != null) {
            return;
        }
        PeekController.PeekMetrics metrics = new PeekController.PeekMetrics() {
            @Override
            public int getContentSize() {
                return getPeekContentSize();
            }

            @Override
            public int getPeekSize() {
                return peekHeight;
            }
        };
        controller = new PeekController(this, metrics);
    }

    /**
     * Hit bands: Y values above the visible toolbar height go to the toolbar, the next offset
     * pixels to the peek panel, and the rest to the content; e.g. toolbar 56 and offset 100 send Y
     * 120 to the peek and Y 160 to the content. During a gesture the active view is returned
     * instead.
     */
    private View findTargetView(int y) {
        View targetView = activeView;
        if (targetView == null) {
            int toolbarSize = getToolbarSize();
            if (y < toolbarSize) {
                targetView = toolbar;
            } else if (y < toolbarSize + getPeekOffset()) {
                targetView = peekContentView;
            } else {
                targetView = contentView;
            }
        }
        return targetView;
    }

    /**
     * Without an attribute set, the ids and peekHeight keep their field defaults; slop and fling
     * limits are always loaded from ViewConfiguration.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        if (attrs != null) {
            TypedArray values = context.obtainStyledAttributes(attrs, PeekStyleable.PeekLayout, defStyle, defStyleRes);
            if (values != null) {
                toolbarResId = values.getResourceId(PeekStyleable.PeekLayout_toolbarId, View.NO_ID);
                peekContentResId = values.getResourceId(PeekStyleable.PeekLayout_peekId, View.NO_ID);
                contentResId = values.getResourceId(PeekStyleable.PeekLayout_contentId, View.NO_ID);
                // Falls back to the library's default peek height dimension.
                peekHeight = values.getDimensionPixelSize(PeekStyleable.PeekLayout_peekHeight,
                        getResources().getDimensionPixelSize(PeekDimens.defaultPeekHeight));
                values.recycle();
            }
        }
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Glows are drawn after the children so they appear over them.
        super.dispatchDraw(canvas);

        final int overscrollMode = getOverScrollMode();
        boolean needsInvalidate = false;

        if (overscrollMode == OVER_SCROLL_ALWAYS
                || getOverScrollMode() == OVER_SCROLL_IF_CONTENT_SCROLLS) {

            if (topEdge != null && !topEdge.isFinished()) {
                final int restoreCount = canvas.save();
                needsInvalidate |= topEdge != null && topEdge.draw(canvas);
                canvas.restoreToCount(restoreCount);
            }

            if (bottomEdge != null && !bottomEdge.isFinished()) {
                final int restoreCount = canvas.save();
                // The bottom glow is rotated 180 degrees and translated so that it sits along the
                // bottom edge facing up; restoring the saved count undoes the transform.
                canvas.rotate(180);
                canvas.translate(-getWidth(), -getHeight());
                needsInvalidate |= bottomEdge != null && bottomEdge.draw(canvas);
                canvas.restoreToCount(restoreCount);
            }
        }

        // A redraw is posted while either glow still reports animation.
        if (needsInvalidate) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Touchpad events are handled by onTouchEvent with the millimetre-based slop in place of
        // touch slop, which is restored afterwards; they are dropped once any non-touchpad event
        // has been seen in the gesture.
        if (isMouseEvent(event)) {
            if (nonMouseInput) {
                return false;
            }
            if (initGenericMotion(event)) {
                int slop = touchSlop;
                touchSlop = genericSlop;
                boolean result = onTouchEvent(event);
                touchSlop = slop;
                return result;
            }
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * Created on first pull and sized to the current measured size.
     */
    void ensureBottomEdge() {
        if (bottomEdge != null) {
            return;
        }
        bottomEdge = new EdgeEffect(getContext());
        bottomEdge.setSize(getMeasuredWidth(), getMeasuredHeight());
    }

    void ensureTopEdge() {
        if (topEdge != null) {
            return;
        }
        topEdge = new EdgeEffect(getContext());
        topEdge.setSize(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && isTouchActive()) {
            resetTouch();
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        checkContentView();

        int peekOffset = getPeekOffset();
        int peekContentHeight = peekContentView != null ? peekContentView.getMeasuredHeight() : 0;
        // Example with toolbar 56 and peek 400: offset 100 gives 156, offset 600 is capped at
        // the peek height 400, and offset 0 gives 56.
        int contentStartY = Math.max(getToolbarMeasuredHeight(),
                Math.min(peekOffset + getToolbarMeasuredHeight(), peekContentHeight));
        // The peek panel spans from the top edge down to where the content starts, so it is shown
        // only while the offset is positive.
        if (peekContentView != null) {
            if (peekOffset > 0) {
                if (!isTouchActive()) {
                    // Clamp the offset only while no touch is in progress.
                    controller.setOffsetClamped(b);
                }
                peekContentView.layout(0, 0, r - l, contentStartY);
                peekContentView.setVisibility(VISIBLE);
            } else {
                peekContentView.setVisibility(GONE);
            }
        }
        if (contentView != null) {
            // Content fills from contentStartY to the bottom, so it slides down as the peek opens.
            contentView.layout(0, contentStartY, r - l, b - t);
        }
        if (toolbar != null) {
            toolbar.layout(0, 0, r - l, getToolbarMeasuredHeight());
        }
    }

    /**
     * Stores the specs for remeasurePeek, resolves children, and throws when there is no content.
     * A panel that measured non-zero before is set GONE while closed, so measureChildren skips it;
     * otherwise it is made VISIBLE so it gets a height, which the first open needs as its content
     * size. The layout takes the content's measured size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuredWidthSpec = widthMeasureSpec;
        measuredHeightSpec = heightMeasureSpec;

        lookupViews();
        checkContentView();

        if (peekContentView != null) {
            int peekOffset = getPeekOffset();
            if (peekMeasured && peekOffset <= 0) {
                peekContentView.setVisibility(GONE);
            } else {
                peekContentView.setVisibility(VISIBLE);
            }
        }
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        if (peekContentView != null) {
            peekMeasured = peekContentView.getMeasuredHeight() > 0;
        }
        if (contentView != null) {
            setMeasuredDimension(contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
        } else {
            setMeasuredDimension(0, 0);
        }
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        return false;
    }

    /**
     * Claims flings with positive Y velocity while the peek is open in a gesture that began on the
     * content, so endTouch decides how the peek settles.
     */
    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        return isPeekVisible() && activeView == contentView && velocityY > 0.0f;
    }

    /**
     * An outer parent may pre-consume first; while the peek is open, the remaining dy moves it,
     * and the amount moved is reported in consumed[1] so the content scrolls only what is left.
     */
    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        if (dispatchNestedPreScroll(dx, dy, consumed, null)) {
            dy -= consumed[1];
        }
        if (isPeekVisible()) {
            int pulled = scrollPeekBy(target, dy, true);
            Log.v(TAG, " -> consumed dy=" + pulled);
            consumed[1] += pulled;
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // Only applies during a gesture with a target view.
        if (activeView == null) {
            return;
        }

        // Leftover content scroll moves the peek, e.g. dyUnconsumed -40 at the content's top opens
        // it by 40; what the peek takes is reported upward as consumed and the rest as unconsumed.
        int pulled = scrollPeekBy(target, dyUnconsumed, false);
        dispatchNestedScroll(0, dyConsumed + pulled, 0, dyUnconsumed - pulled, null);
    }

    /**
     * Accepts vertical nested scrolls only when no gesture target is set or the gesture began on
     * the content.
     */
    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        return (activeView == null || activeView == contentView) && (nestedScrollAxes & SCROLL_AXIS_VERTICAL) != 0;
    }

    /**
     * ACTION_DOWN fixes the target and start state, moves compute deltaY as the upward distance
     * since lastY, the event then goes through dispatchTouchToChild, and up or cancel settles the
     * peek. Returning true for ACTION_DOWN keeps the rest of the gesture coming here even when no
     * child handled it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isMouseEvent(event)) {
            nonMouseInput = true;
        }
        final int action = event.getActionMasked();
        final int pointerIndex = event.getActionIndex();
        // Resolve child views that have not been found yet
        lookupViews();
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        int y = roundCoordinate(event.getY());
        View targetView = findTargetView(y);
        // Touchpad events over the toolbar go to the content instead.
        if (isMouseEvent(event) && targetView == toolbar) {
            targetView = contentView;
        }

        int deltaY = 0;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                beginTouch(targetView, event, y);
                break;
            } case MotionEvent.ACTION_POINTER_DOWN: {
                setTouchState(event.getPointerId(pointerIndex), roundCoordinate(event.getY(pointerIndex)));
                break;
            } case MotionEvent.ACTION_MOVE: {
                int moveEventY;
                // Moves follow the tracked pointer only; if it is absent from this event, the move
                // is skipped.
                int i = event.findPointerIndex(activePointerId);
                if (i == -1) {
                    break;
                }
                moveEventY = roundCoordinate(event.getY(i));
                if (!isDragPending()) {
                    // Not normal touch event. Start at current location.
                    setTouchState(activePointerId, moveEventY);
                }
                // e.g. lastY 300 and a move to 280 give deltaY 20, which closes the peek by 20.
                deltaY = lastY - moveEventY;
                handleDrag(targetView, moveEventY, deltaY);
                break;
            }
        }

        boolean consumed = dispatchTouchToChild(targetView, event, deltaY);

        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                endTouch(y);
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                handlePointerUp(event, pointerIndex);
                break;
            }
        }

        return consumed || action == MotionEvent.ACTION_DOWN;
    }

    /**
     * When the tracked pointer lifts, tracking moves to pointer index 1 or 0, and the drag anchors
     * are cleared so the next move re-anchors instead of jumping.
     */
    private void handlePointerUp(MotionEvent event, int pointerIndex) {
        int pointerId = event.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            resetPointer(event.getPointerId(newPointerIndex));
        }
    }

    private void resetPointer(int action_down) {
        activePointerId = action_down;
        lastY = -1;
        dragStartY = -1;
    }

    private void endTouch(int y) {
        // Runs on up and cancel. With the peek open and no child claiming the touch, velocity is
        // measured in pixels per second for the tracked pointer and negated, so positive means the
        // finger moved up; speeds under the minimum fling count as 0.
        if (isPeekVisible() && !interceptDisallowed) {
            // Test for fling
            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
            float yVelocity = -velocityTracker.getYVelocity(activePointerId);
            if (Math.abs(yVelocity) >= minFlingVelocity) {
                float ySpeed = Math.abs(yVelocity);
                if (yVelocity < 0) {
                    if (ySpeed > maxFlingVelocity) {
                        yVelocity = -maxFlingVelocity;
                    }
                }
                else {
                    if (yVelocity > maxFlingVelocity) {
                        yVelocity = maxFlingVelocity;
                    }
                }
            }
            else {
                yVelocity = 0.0f;
            }
            // Checked in order: an upward fling closes; an offset below the snap point (peek
            // height capped at content size) closes; a content gesture that never dragged, or
            // ended above its start, closes; otherwise the peek opens fully. With a snap of 120,
            // offset 80 closes and offset 200 after a downward drag on the peek opens.
            int peekOffset = getPeekOffset();
            int offsetSnap = Math.min(peekHeight, getPeekContentSize());
            if (yVelocity > 0.0f) {
                settleClosed(yVelocity);
            } else if (peekOffset < offsetSnap) {
                settleClosed(0.0f);
            } else if (activeView == contentView
                    && (!dragging || y < dragStartY)) {
                // Touch on the main content closes the peek.
                settleClosed(0.0f);
            } else if (peekOffset >= offsetSnap) {
                settleOpen(yVelocity);
            }
        }
        // Gesture state is cleared whether or not the peek was open.
        resetTouch();
    }

    private void pullEdge(int deltaY) {
        // A negative remainder means the peek could not open further and pulls the top glow; a
        // positive one means it could not close further and pulls the bottom glow. The pull is a
        // fraction of the layout height, e.g. 30 pixels on a 600-pixel layout pulls 0.05.
        if (deltaY < 0) {
            ensureTopEdge();
            topEdge.onPull((float) -deltaY / getHeight());
            topOverscrolled = true;
        } else if (deltaY > 0) {
            ensureBottomEdge();
            bottomEdge.onPull((float) deltaY / getHeight());
        }
        if (deltaY != 0) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Releases every glow that has been created and posts a redraw so they fade.
     */
    private void releaseAllEdges() {
        boolean needsInvalidate = false;
        if (topEdge != null) {
            topEdge.onRelease();
            needsInvalidate = true;
        }
        if (bottomEdge != null) {
            bottomEdge.onRelease();
            needsInvalidate = true;
        }
        if (needsInvalidate) {
            postInvalidateOnAnimation();
        }
    }

    public void collapsePeek() {
        // Animates closed with no velocity; does nothing if no controller exists yet.
        settleClosed(0.0f);
    }

    public boolean isPeekEnabled() {
        return peekEnabled;
    }

    /**
     * Resets all per-gesture state and records the offset at touch down, which content events are
     * later shifted by.
     */
    private void beginTouch(View targetView, MotionEvent event, int y) {
        touchActive = true;
        setTouchState(event.getPointerId(0), y);
        startPeekOffset = getPeekOffset();
        dragging = false;
        interceptDisallowed = false;
        scrollOffset = 0;
        topOverscrolled = false;

        activeView = targetView;
        if (controller != null && targetView != toolbar) {
            // Cancel current fling
            controller.cancelFling();
        }
    }

    private void handleDrag(View targetView, int y, int dy) {
        // Before the drag starts, crossing touch slop begins it and releases the glow on the side
        // being moved away from; during the drag each move does the same with its delta.
        if (!dragging) {
            if (Math.abs(y - dragStartY) > touchSlop) {
                dragging = true;
                releaseEdgeEffects(dragStartY - y);
                if (targetView == peekContentView && targetView != null) {
                    // Block parent scroll from intercepting drag
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
        } else {
            releaseEdgeEffects(dy);
        }
        // lastY always advances, so the next delta is measured from this position.
        lastY = y;
    }

    /**
     * Measures only the peek panel with the specs from the last onMeasure, then animates it fully
     * open to the new content size.
     */
    public void remeasurePeek() {
        if (peekContentView != null) {
            measureChild(peekContentView, measuredWidthSpec, measuredHeightSpec);
        }
        settleOpen(0.0f);
    }

    /**
     * Registers a listener to be notified when the peek state changes. Implement PeekLayoutListener
     * and register it here to get notified of PeekLayout state changes.
     * @param listener listener to register for state change events.
     */
    public void addPeekListener(PeekLayoutListener listener) {
        ensureController();
        controller.addListener(listener);
    }

    /**
     * Unregisters a listener from state changes.
     * @param listener listener to remove state change updates.
     * @return true if the listener was found and removed, false if the listener was not previously
     * registered.
     */
    public boolean removePeekListener(PeekLayoutListener listener) {
        return  (controller != null) ? controller.removeListener(listener) : false;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // A disallow request during a gesture on the peek panel is recorded, so later drags go to
        // the panel and endTouch skips settling; the request still propagates upward.
        if (disallowIntercept && activeView != null && activeView == peekContentView) {
            interceptDisallowed = true;
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    /**
     * Sets the main content view hosting the primary application content.
     * @param contentView the view hosting the bulk of application content.
     */
    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    /**
     * Sets the peek content view hosting the peek handle and extra details view.
     * @param peekContentView the view containing the peek handle and extra content.
     */
    public void setPeekContentView(View peekContentView) {
        this.peekContentView = peekContentView;
        // Clearing the flag makes the next onMeasure set the new panel VISIBLE so it gets
        // measured.
        this.peekMeasured = false;
    }

    /**
     * Disables or enables the peek interaction. If the peek is open when be value is set to false
     * it is automatically closed.
     * @param enabled true to enable the peek, false to disable it.
     */
    public void setPeekEnabled(boolean enabled) {
        peekEnabled = enabled;
        if (isPeekVisible()) {
            collapsePeek();
        }
    }

    /**
     * Sets the peek toolbar component view.
     * @param toolbar the toolbar view that displays the peek handle.
     */
    public void setPeekOverlayToolbar(PeekOverlayToolbar toolbar) {
        this.toolbar = toolbar;
        ensureController();
        // Removing and then adding places the toolbar last among the children, and registering it
        // as a listener lets it follow the offset.
        removeView(this.toolbar);
        addView(this.toolbar);
        controller.addListener(toolbar);
    }

    /**
     * Listener for peek state changes.
     */
    public interface PeekLayoutListener {
        /**
         * Called when the peek content is closed.
         */
        void onPeekClosed();

        /**
         * Called when the peek content is opened.
         */
        void onPeekOpened();

        /**
         * Called when the peek content offset is changed.
         * @param eventY the new peek offset in pixels.
         * @param openRatio ratio between the currently visible height and the maximum extent of all
         *                  peek content. Zero if all peek content is hidden, 1 if it is fully open.
         * @param peekRatio ratio between the minimum visible size and the currently visible peek
         *                  content. Zero if all peek content is hidden, 1 if it is fully open.
         */
        void onPeekOffsetChanged(int eventY, float openRatio, float peekRatio);
    }
}
