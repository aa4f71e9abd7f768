/*
 * Slides itself up from and down to the bottom of its parent by animating its Y position. Vertical
 * scroll gestures call show or hide, and the events still pass on to the children. The animating
 * flag blocks a new show or hide animation until the listener clears it on end or cancel.
 * shouldShow remembers the last request, so that when the parent's height changes a shown drawer
 * is moved back to the parent's bottom edge. The view must have a parent View when shown or
 * hidden.
 */
package com.garrobex.widget.actiondrawer;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RelativeLayoutBottomDrawer extends DrawerLayout implements View.OnLayoutChangeListener {

    private final androidx.core.view.GestureDetectorCompat gestureDetector;
    private boolean shouldShow;
    /**
     * Set only by show and hide animations; the re-pin animation in onLayoutChange does not set
     * it.
     */
    private boolean animating;

    private final Animator.AnimatorListener animationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            //no op
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            animating = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            animating = false;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            //no op
        }
    };

    public RelativeLayoutBottomDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RelativeLayoutBottomDrawer(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public RelativeLayoutBottomDrawer(Context context, AttributeSet attrs, int defStyle, int defStyleres) {
        super(context, attrs, defStyle, defStyleres);
        gestureDetector = new androidx.core.view.GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scroll distances are the movement since the last event. A move counts only when
                // it is mostly vertical and over 20 px; moving the finger down from y 100 to 130
                // gives distanceY -30 and calls show.
                int absY = (int) Math.abs(distanceY);
                if (absY > Math.abs(distanceX) && absY > 20) {
                    if (distanceY < 0) {
                        RelativeLayoutBottomDrawer.this.show();
                    } else {
                        RelativeLayoutBottomDrawer.this.hide();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Vertical swipes over the drawer show or hide it; the buttons still get the events.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Watches the parent's layout so height changes can be followed; the listener is removed
        // on detach.
        View parent = (View) getParent();
        if (parent != null) {
            parent.addOnLayoutChangeListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        View parent = (View) getParent();
        if (parent != null) {
            parent.removeOnLayoutChangeListener(this);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                               int oldRight, int oldBottom) {
        if (shouldShow) {
            // Only a change in the parent's height triggers the move. Example: parent 800 px,
            // drawer 200 px gives y = 600.
            if (bottom - top != oldBottom - oldTop) {
                animate().y(v.getHeight() - getHeight()).setDuration(200).setListener(animationListener).start();
            }
        }
    }

    /**
     * Will animate the main container to display the drawer
     */
    public void show() {
        showDrawer(false);
    }

    /**
     * Will display the drawer elements
     */
    public void showDrawer(boolean force) {
        shouldShow = true;
        // Example: parent 1000 px, drawer 300 px gives a target y of 700.
        int parentHeight = ((View) getParent()).getHeight();
        int newPosition = parentHeight - this.getHeight();

        // Moves only when the drawer is at or below the parent's bottom edge. Forcing jumps there
        // at once, even while an animation runs.
        if (force && this.getY() >= parentHeight) {
            clearAnimation();
            setY(newPosition);
        } else if (!animating && this.getY() >= parentHeight) {
            animate().y(newPosition)
                    .setDuration(200)
                    .setListener(animationListener)
                    .start();
            animating = true;
        }
        // The view is made visible in every case, even when no move happens.
        setVisibility(View.VISIBLE);
    }

    /**
     * Will animate the main container to hide the drawer
     */
    public void hide() {
        shouldShow = false;
        // Runs only when the drawer's top is above the parent's bottom. It slides down by its own
        // height, e.g. from 700 to 1000, and leaves visibility as it is.
        if (!animating && this.getY() < ((View) getParent()).getHeight()) {
            animate()
                    .yBy(getHeight())
                    .setDuration(200)
                    .setListener(animationListener)
                    .start();
            animating = true;
        }
    }

}
