/*
 * A LinearLayout row that, once bound to a listener and position, lays out its children shifted
 * horizontally by the controller's offset and routes touches through a GestureDetector and
 * SwipeGestureHandler. While no listener is bound, it measures, lays out and handles touches as a
 * plain LinearLayout and draws no swipe background. The controller holds the offset, the
 * animation, the bitmaps and the circle colours. Each change is followed by requestLayout, so
 * onLayout picks up the new offset.
 */
package com.garrobex.widget.tags;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class SwipeRevealLayout extends LinearLayout {

    private SwipeController controller;
    private GestureDetector gestureDetector;
    private SwipeGestureHandler gestureHandler;
    private ItemEventListener listener;
    private int position;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The controller is created first because the handler needs it.
        controller = new SwipeController(this);
        gestureHandler = new SwipeGestureHandler(controller, this);
        gestureDetector = new GestureDetector(context, gestureHandler);
    }

    public void resetSwipe(boolean animated) {
        if (listener == null) {
            return;
        }
        // Resets to rest with zero velocity.
        controller.reset(animated, 0);
        requestLayout();
    }

    public int resolveMeasuredSize(int size, int measureSpec) {
        return View.resolveSizeAndState(size, measureSpec, 0);
    }

    /**
     * Sets the bitmaps drawn at the left and right edges while swiping.
     */
    public void setEdgeBitmaps(Bitmap leftBitmap, Bitmap rightBitmap) {
        controller.setLeftBitmap(leftBitmap);
        controller.setRightBitmap(rightBitmap);
    }

    public void bind(ItemEventListener listener, int position) {
        // Binding again to the same listener and position does nothing, so a running animation
        // carries on.
        if ((listener == this.listener) && (position == this.position)) {
            return;
        }
        // When a reused row gets a new item, a running animation is stopped without animating so
        // the row does not carry the old item's swipe; this happens only if the row already had a
        // listener.
        if (controller.getRunningAnimation() != null) {
            resetSwipe(false);
        }
        this.listener = listener;
        this.position = position;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The background is drawn after the children, so it paints over them.
        if (listener == null) {
            return;
        }
        controller.drawBackground(canvas);
    }

    public void setup(Bitmap leftBitmap, Bitmap rightBitmap,
        int innerCircleColour, int outerCircleColour) {
        setEdgeBitmaps(leftBitmap, rightBitmap);
        controller.setInnerCircleColour(innerCircleColour);
        controller.setOuterCircleColour(outerCircleColour);
    }

    public ItemEventListener getListener() {
        return listener;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (listener == null) {
            return super.onInterceptTouchEvent(ev);
        }
        // Once the detector reports a handled event, such as a scroll past the slop, the layout
        // takes over the gesture from its children.
        return gestureDetector.onTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (listener == null) {
            super.onLayout(changed, l, t, r, b);
            return;
        }
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each visible child is placed at the same x offset, so a negative offset slides the
            // content left without changing the row's size.
            int startingX = controller.getOffset();
            child.layout(startingX, 0, child.getMeasuredWidth() + startingX, child.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (listener == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // The size comes from the largest visible child instead of stacking children, because they
        // all share one origin.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int childCount = getChildCount();
        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
        int w = resolveMeasuredSize(maxWidth, widthMeasureSpec);
        int h = resolveMeasuredSize(maxHeight, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        // The detector calls onFling on ACTION_UP, so onTouchEnd runs after it in order to see the
        // recorded velocity when settling.
        gestureDetector.onTouchEvent(event);
        gestureHandler.onTouchEnd(event);
        // While bound, events are always consumed, so the rest of the gesture keeps arriving here.
        return true;
    }
}
