/*
 * Turns gestures from a GestureDetector into swipe state for one SwipeRevealLayout and its
 * SwipeController. onScroll starts a swipe once horizontal travel passes the touch slop, locks its
 * direction and pushes the clamped offset to the controller. onFling only records a fast
 * horizontal velocity. onTouchEnd, which the layout calls after the detector on each touch event,
 * either completes the swipe or settles it back, then clears the state. Taps are reported as item
 * clicks only while no swipe is in progress.
 */
package com.garrobex.widget.tags;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.ViewConfiguration;

public class SwipeGestureHandler extends GestureDetector.SimpleOnGestureListener {

    private SwipeController controller;
    private SwipeRevealLayout view;
    /**
     * Minimum horizontal travel in pixels, scaled for the display, before a scroll counts as a
     * swipe.
     */
    private int touchSlop;
    /**
     * Fling velocity along x in pixels per second, stored by onFling, or zero when no fling
     * qualified.
     */
    private float swipeOffset;
    private boolean swiping;
    /**
     * Direction fixed when the swipe starts; later movement the other way is pinned to zero.
     */
    private boolean swipingRight;

    public SwipeGestureHandler(SwipeController controller, SwipeRevealLayout view) {
        super();
        this.controller = controller;
        this.view = view;
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        this.touchSlop = vc.getScaledTouchSlop();
        resetState();
    }

    /**
     * Hands the velocity and the locked direction to the controller to finish the swipe, then lays
     * out again and clears state so the next gesture starts fresh.
     */
    private void settleSwipe() {
        controller.finishSwipe(swipeOffset, swipingRight);
        view.requestLayout();
        resetState();
    }

    /**
     * Animates the item back to rest, passing the velocity, which may point against the swipe.
     */
    private void settleOpen() {
        controller.reset(true, swipeOffset);
        view.requestLayout();
        resetState();
    }

    private void resetState() {
        swipeOffset = 0;
        swiping = false;
    }

    /**
     * Only ACTION_UP and ACTION_CANCEL do anything, and a cancelled swipe reopens. A nonzero
     * swipeOffset can only come from onFling. A fling in
     * the locked direction completes the swipe, and a fling against it reopens. With no fling, the
     * current offset is compared against the threshold instead.
     */
    public void onTouchEnd(MotionEvent me) {

        int action = me.getActionMasked();

        switch (action) {

            case MotionEvent.ACTION_UP:
                if (!swiping) {
                    return;
                }
                // The cast truncates, but onFling only stores magnitudes of at least 4000, so any
                // stored fling passes this test.
                if ((int)swipeOffset != 0) {
                    // Example: a swipe locked right and flung at 5000 completes, while one locked
                    // right and flung at -5000 settles back.
                    if (swipingRight == (swipeOffset > 0)) {
                        settleSwipe();
                    } else {
                        settleOpen();
                    }
                } else {
                    // With no fling, an offset of -120 against a threshold of 150 settles back,
                    // and a magnitude of 150 or more completes.
                    if (Math.abs(controller.getOffset()) < controller.getSwipeThreshold()) {
                        settleOpen();
                    } else {
                        settleSwipe();
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    settleOpen();
                }
                break;

            default:
                // Do nothing
                break;
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        if (!swiping) {
            return false;
        }

        if (view.getListener() == null) {
            return false;
        }

        // No fling is recorded while the controller is animating.
        if (controller.getRunningAnimation() != null) {
            return false;
        }

        // Flings that are mostly vertical are ignored.
        if (Math.abs(velocityY) > Math.abs(velocityX)) {
            return false;
        }

        // Minimum horizontal fling speed
        if (Math.abs(velocityX) < 4000.0F) {
            return false;
        }

        boolean forwards = velocityX > 0 ? true : false;
        // A fling toward a side with no swipe target is ignored, which leaves the release to the
        // threshold check.
        if (forwards && controller.getRightSwipeTarget() == null) {
            return false;
        }

        if (!forwards && controller.getLeftSwipeTarget() == null) {
            return false;
        }

        // The raw velocity is kept, because its sign gives the fling direction in onTouchEnd.
        swipeOffset = velocityX;
        return true;
    }

    @Override
    public  boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        if (!swiping) {
            // Travel is measured from the down event in raw screen coordinates, so the view's own
            // movement does not affect it.
            if (Math.abs(e2.getRawX() - e1.getRawX()) < touchSlop) {
                return false;
            }
        }

        if (view.getListener() == null) {
            return false;
        }

        if (controller.getRunningAnimation() != null) {
            return false;
        }

        // The offset is the total displacement since the down event, not the per-call distanceX.
        int x = (int)(e2.getRawX() - e1.getRawX());
        boolean forwards = x > 0 ? true : false;
        if (!swiping) {
            swiping = true;
            // Once swiping starts, the parent is asked not to intercept the rest of the gesture.
            view.getParent().requestDisallowInterceptTouchEvent(true);
            swipingRight = forwards;
        }

        // Movement toward a side with no target, or back past the start against the locked
        // direction, pins the offset to 0; for example, a swipe locked right and dragged to -30
        // lays out at 0.
        if (forwards) {
            if (controller.getRightSwipeTarget() == null) {
                x = 0;
            } else if (!swipingRight) {
                x = 0;
            }
        } else {
            if (controller.getLeftSwipeTarget() == null) {
                x = 0;
            } else if (swipingRight) {
                x = 0;
            }
        }

        controller.setOffset(x);
        controller.updateProgress(x);
        view.requestLayout();
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A finished swipe must not also count as a click.
        if (swiping) {
            return false;
        }

        if (view.getListener() == null) {
            return false;
        }

        view.playSoundEffect(SoundEffectConstants.CLICK);
        view.getListener().onItemClicked(view.getPosition());
        return true;
    }
}
