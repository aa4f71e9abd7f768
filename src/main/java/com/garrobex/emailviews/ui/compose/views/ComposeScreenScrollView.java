package com.garrobex.emailviews.ui.compose.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

/**
 * A ScrollView that supports animated scrolling and lets a callback decide
 * how to scroll when the email body has focus.
 */
public class ComposeScreenScrollView extends ScrollView {
    public interface ScrollCallback {
        /**
         * Get the scroll delta needed to get any view within the
         * email web view onto the screen.
         * @return Calculated scroll delta.
         */
        int getScrollDelta();

        /**
         * Notify the parent that the email body gained focus below the
         * current scroll position.
         */
        void onFocusScroll(int oldViewTop);
    }


    private final Animator diffAnimator;
    /**
     * Static and read only in the constructor, so a change affects only views created afterwards.
     */
    protected static long animationDuration = 500L;
    private int scrollStart = 0;
    private int scrollDelta = 0;
    private ScrollCallback callBack;

    public ComposeScreenScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        diffAnimator = ObjectAnimator.ofFloat(this, "DiffScroll", 0f, 1f);
        diffAnimator.setInterpolator(new DecelerateInterpolator());
        diffAnimator.setDuration(animationDuration);
    }


    /**
     * The animator drives setDiffScroll from 0 to 1. From scrollY 100, animateScrollTo(400) gives
     * a delta of 300, and 0.5 scrolls to 250. A running animation is cancelled and restarted from
     * the current position, and a zero delta starts nothing.
     */
    public void animateScrollTo(int y) {
        scrollStart = getScrollY();
        scrollDelta = y - scrollStart;

        if (diffAnimator.isRunning()) {
            diffAnimator.cancel();
        }

        if (scrollDelta != 0) {
            diffAnimator.start();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        // callBack must be set before the web view can hold focus, or this throws a
        // NullPointerException.
        if (findFocus() instanceof EmailWebView) {
            return callBack.getScrollDelta();
        }

        return super.computeScrollDeltaToGetChildRectOnScreen(rect);
    }


    @Override
    public void requestChildFocus(View viewparent, View child) {
        final int scrollY = getScrollY();
        // The callback receives the old scroll position before super changes it, and only when the
        // web view's top is below that position.
        if (child instanceof EmailWebView && child.getTop() > scrollY) {
            callBack.onFocusScroll(scrollY);
        }
        super.requestChildFocus(viewparent, child);
    }

    public void setCallBack(ScrollCallback scrollCallback) {
        callBack = scrollCallback;
    }

    //Called by reflection in the animator
    public void setDiffScroll(float percent) {
        scrollTo(0, scrollStart + (int) (scrollDelta * percent));
    }
}
