/*
 * Turns touch streams on an ad row into one of two outcomes: a horizontal swipe that slides the
 * row off screen and then collapses its container, or a tap that is matched to the ad view under
 * the finger and forwarded as a click. onTouch is the entry point. DOWN records the start point
 * and a VelocityTracker, MOVE decides whether a swipe has begun and drags the row, and UP or
 * CANCEL settles the swipe or handles the tap. Gesture state lives in fields that are reset when
 * each gesture ends. The swipe container and holder must be set before touches arrive.
 */
package com.garrobex.hub.promotions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.garrobex.hub.R;

import ixtevex.HubListAdapter.AdHeaderHolder;

import app.log.Logger;

/**
 * A class which handles swipe actions for the promotions cards in the messages.
 */
public class AdTouchListener implements View.OnTouchListener {
    private static final String TAG = "ATouchListener";
    private ViewGroup swipeContainer;
    private View adRow;
    private AdHeaderHolder viewHolder;
    private int touchSlop;
    /**
     * Signed touch slop, subtracted from the drag so the row starts moving from zero once a swipe
     * is recognised instead of jumping by the slop distance.
     */
    private int slopOffset;
    /**
     * Raw screen coordinates of the last accepted DOWN. They are used for drag deltas and click
     * hit-testing, and are zeroed at every UP or CANCEL.
     */
    private float downX;
    private float downY;
    private boolean swiping;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private long animDuration;
    private VelocityTracker velocityTracker;
    private int viewWidth;
    /**
     * Set when a DOWN arrives while a swipe is still active. Every later non-DOWN event is then
     * swallowed until the next DOWN clears it.
     */
    private boolean ignoreUntilDown;
    /**
     * True from the end of a gesture until the next event arrives. The delayed header update
     * checks it, so a new touch within the second drops that update.
     */
    private boolean released;

    public AdTouchListener(final Context context) {
        final ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        // The system minimum is multiplied by 16, so a short drag only counts as a fling when it
        // is fast.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animDuration = context.getResources().getInteger(
                android.R.integer.config_mediumAnimTime);

        // Starts at 1 and is overwritten with the container's width on every onTouch call after
        // the null-container check.
        viewWidth = 1;
    }

    /**
     * Check if point within the rect of the view.
     *
     * @param view  The view to check
     * @param rawX  The x
     * @param rawY  The y
     * @return      bool if in the view
     */
    static boolean isPointInView(final View view, final float rawX, final float rawY) {
        if (view == null) {
            return false;
        }

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];

        // Rect.contains excludes the right and bottom edges, so a view at screen x 100 with width
        // 50 matches raw x from 100 to 149, after the raw values are truncated to int.
        Rect rect = new Rect(x, y, x + view.getWidth(), y + view.getHeight());
        return rect.contains((int) rawX, (int) rawY);
    }

    /**
     * Ids 1 to 4 come from the content ad hit-tests and 5 to 9 from the install ad hit-tests, in
     * the order each handler tests its views.
     */
    private static void logClick(final int clickID) {
        switch(clickID) {
            case 1: Logger.info(TAG, "clicked on %d", clickID);
                break;
            case 2: Logger.info(TAG, "clicked on %d", clickID);
                break;
            case 3: Logger.info(TAG, "clicked on %d", clickID);
                break;
            case 4: Logger.info(TAG, "clicked on %d", clickID);
                break;
            case 5: Logger.info(TAG, "clicked on %d", clickID);
                break;
            case 6: Logger.info(TAG, "clicked on %d", clickID);
                break;
            case 7: Logger.info(TAG, "clicked on %d", clickID);
                break;
            case 8: Logger.info(TAG, "clicked on %d", clickID);
                break;
            case 9: Logger.info(TAG, "clicked on %d", clickID);
                break;
            default:
                Logger.info(TAG, "clicked on %d", clickID);
        }
    }

    /**
     * Moves the ripple hotspot to the DOWN point relative to the row, then presses, clicks and
     * releases the row. After a delay it calls the chosen ad view's own click listener. When that
     * listener handles the click, the ad is refreshed and the row foreground is cleared one second
     * later. A null view only logs a warning.
     */
    @SuppressLint("NewApi")
    private void performAdClick(final View ad) {
        if(ad != null) {
            int[] location = new int[2];
            adRow.getLocationOnScreen(location);
            final float hotx = downX - location[0];
            final float hoty = downY - location[1];
            Drawable background = getAdForeground();
            if (background != null) {
                background.setHotspot(hotx, hoty);
            }
            adRow.setPressed(true);
            adRow.performClick();
            adRow.setPressed(false);

            //delay the click unless the ad has been shown for at least a second
            long delay = 1000L;

            // Example: an ad shown 400 ms ago gives a delta of 400, below the buffer, so the click
            // waits 1000 ms, while one shown 3 s ago gives a delay of 0. A shown time of 0 or less
            // keeps the default 1000 ms.
            if (viewHolder.getShownTime() > 0) {
                final long DELAY_BUFFER = 1000L;
                long delta = System.currentTimeMillis() - viewHolder.getShownTime();
                delay = delta < DELAY_BUFFER ? DELAY_BUFFER : 0;

                Logger.debug(TAG, "DisplayedTime [%d] mVBT [%d] holderId [%d]", delta,
                        viewHolder.getShownTime(), viewHolder.hashCode());
            }

            Logger.debug(TAG, "invoke delay %d", delay);
            // A Handler made this way posts to the current thread's looper, which is the UI thread
            // during touch dispatch.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // callOnClick returns true only when the ad view has a click listener, so the
                    // refresh is scheduled only for clicks that were handled.
                    if (ad.callOnClick()) {
                        //invoke refresh after a second
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                viewHolder.refreshAd();
                                setAdForeground(null);
                            }
                        }, 1000);
                    }
                }
            }, delay);
        } else {
            Logger.warn(TAG, "PCOA View NULL");
        }
    }

    private void setAdForeground(final Drawable foreground) {
        adRow.setForeground(foreground);
    }

    /**
     * Runs after the row has slid off screen. It collapses the whole container, and when the
     * animation ends, resetAdRow returns the row to translation 0 and visible so the layout can be
     * reused.
     */
    private void applySwipeAnimation() {
        Logger.info(TAG, "applying swipe");
        final Animation animation = new HideAdAnimation(swipeContainer, viewHolder, animDuration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                resetAdRow();
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }
        });
        swipeContainer.startAnimation(animation);
    }

    /**
     * Passing false applies the header visibility at once. Passing true waits one second and
     * applies it only if released is still true. Every onTouch call starts by passing false, so
     * any touch inside that second cancels the update.
     */
    private void setTouchState(final boolean state) {
        if (viewHolder != null) {
            released = state;

            if (state) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (released) {
                            viewHolder.updateHeaderVisibility(state);
                        }
                    }
                }, 1000);
            } else {
                viewHolder.updateHeaderVisibility(state);
            }
        }
    }

    private Drawable getAdForeground() {
        return adRow.getForeground();
    }

    //cancelled without swiping: restore the ripple foreground
    private void handleCancelNonSwipeEvent() {
        TypedValue outValue = new TypedValue();
        Resources.Theme theme = adRow.getContext().getTheme();
        theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
        setAdForeground(adRow.getContext().getResources().getDrawable(outValue.resourceId, theme));
        Logger.info(TAG, "handleCancelNonSwipeEvent called");
    }

    /**
     * Clears the container animation and undoes the row's swipe translation and any visibility
     * change.
     */
    private void resetAdRow() {
        swipeContainer.clearAnimation();
        adRow.setTranslationX(0);
        adRow.setVisibility(View.VISIBLE);
    }

    /**
     * Shrinks a view's layout height linearly to zero over the given duration. It then hides the
     * view, restores its original height and marks the ad as shown. Example: a height of 200 at
     * interpolated time 0.25 is laid out at 150.
     */
    private static class HideAdAnimation extends Animation {
        private final AdHeaderHolder holder;
        private View view;
        private ViewGroup.LayoutParams layoutParams;
        private final int originalHeight;

        public HideAdAnimation(final View view, final AdHeaderHolder holder, final long durationMillis) {
            this.view = view;
            this.holder = holder;
            originalHeight = view.getHeight();
            layoutParams = view.getLayoutParams();
            setDuration(durationMillis);
        }

        public void finishHide() {
            view.setVisibility(View.GONE);
            layoutParams.height = originalHeight;
            view.setLayoutParams(layoutParams);
            holder.markShown();
            Logger.info(TAG, "HideAdAnimation finish invoked");
        }

        @Override
        protected void applyTransformation(final float interpolatedTime, final Transformation t) {
            // The end state is applied only when interpolated time is exactly 1. Every earlier
            // frame just sets the reduced height.
            if (interpolatedTime == 1) {
                finishHide();
            } else {
                layoutParams.height = originalHeight - (int) (originalHeight * interpolatedTime);
                view.setLayoutParams(layoutParams);
            }
        }
    }

    public void setSwipeContainer(final ViewGroup viewContainer) {
        swipeContainer = viewContainer;
    }

    public void setViewHolder(final AdHeaderHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    /**
     * Picks the hit-test list by ad type. Both handlers end in performAdClick, passing null when
     * the DOWN point was on none of the listed views.
     */
    private void dispatchClick() {
        Logger.info(TAG, "PCOA");

        if (viewHolder.isContentAd()) {
            handleContentAdClick();
        } else if (viewHolder.isInstallAd()) {
            handleAppInstallClick();
        } else {
            Logger.info(TAG, "ignored click");
        }
    }

    private void handleAppInstallClick() {
        // Views are tested in priority order and the first one containing the DOWN point wins, so
        // later views are not looked up.
        View selectedView = swipeContainer.findViewById(R.id.app_install_ad_call_to_action);

        if (isPointInView(selectedView, downX, downY)) {
            logClick(5);
        } else {
            selectedView = swipeContainer.findViewById(R.id.app_install_ad_headline_text);
            if (isPointInView(selectedView, downX, downY)) {
                logClick(6);
            } else {
                selectedView = swipeContainer.findViewById(R.id.app_install_ad_body_text);
                if (isPointInView(selectedView, downX, downY)) {
                    logClick(7);
                } else {
                    selectedView = swipeContainer.findViewById(R.id.app_install_ad_price_text);
                    if (isPointInView(selectedView, downX, downY)) {
                        logClick(8);
                    } else {
                        selectedView = swipeContainer.findViewById(R.id.app_install_ad_rating_bar);
                        if (isPointInView(selectedView, downX, downY)) {
                            logClick(9);
                        } else {
                            selectedView = null;
                        }
                    }
                }
            }
        }

        performAdClick(selectedView);
    }

    private void handleContentAdClick() {
        View selectedView = swipeContainer.findViewById(R.id.content_ad_call_to_action);

        if (isPointInView(selectedView, downX, downY)) {
            logClick(1);
        } else {
            selectedView = swipeContainer.findViewById(R.id.content_ad_advertiser_text);
            if (isPointInView(selectedView, downX, downY)) {
                logClick(2);
            } else {
                selectedView = swipeContainer.findViewById(R.id.content_ad_headline_text);
                if (isPointInView(selectedView, downX, downY)) {
                    logClick(3);
                } else {
                    selectedView = swipeContainer.findViewById(R.id.content_ad_body_text);
                    if (isPointInView(selectedView, downX, downY)) {
                        logClick(4);
                    } else {
                        selectedView = null;
                    }
                }
            }
        }

        performAdClick(selectedView);
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onTouch(final View v, final MotionEvent event) {

        // Until setSwipeContainer has been called, every event is declined.
        if (swipeContainer == null) {
            return false;
        }

        // Marks the gesture as active, so a pending delayed header update from the previous
        // release is dropped.
        setTouchState(false);

        boolean consumedEvent = true;

        boolean callDispatch = true;

        if (event.getActionMasked() != MotionEvent.ACTION_DOWN && ignoreUntilDown) {
            Logger.info(TAG, "swipe in progress, ignore touch events until next down");
            return true;
        }

        // Re-read on each event so the dismiss threshold and exit distance follow the container's
        // current size.
        viewWidth = swipeContainer.getWidth();

        if (adRow == null) {
            adRow = swipeContainer.findViewById(R.id.ad_row);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ignoreUntilDown = false;
                // A new DOWN while a swipe is still active starts ignore mode. No tracker is
                // created and the earlier DOWN coordinates are kept.
                if (swiping) {
                    Logger.info(TAG, "swipe in progress, ignore touch events until next down");
                    ignoreUntilDown = true;
                    break;
                }

                downX = event.getRawX();
                downY = event.getRawY();

                // One tracker per gesture. It is recycled and nulled at UP or CANCEL, and MOVE
                // events with no tracker are declined.
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                break;
            case MotionEvent.ACTION_UP:

                if (swiping) {

                    // Figure out if we should swipe or not
                    float deltaX = event.getRawX() - downX;

                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000); // 1 sec

                    float velocityX = velocityTracker.getXVelocity();
                    float absVelocityX = Math.abs(velocityX);
                    float absVelocityY = Math.abs(velocityTracker.getYVelocity());

                    boolean goRight = false;
                    boolean swipeAction = false;

                    //if you have moved a threshold then swipe.
                    if (swiping && Math.abs(deltaX) > (viewWidth / 3.3)) {
                        swipeAction = true;
                        goRight = deltaX > 0;
                    } else if (swiping && minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity && absVelocityY < absVelocityX) {
                        // Make sure the velocity direction is the same as our drag direction
                        swipeAction = (velocityX < 0) == (deltaX < 0);
                        goRight = velocityTracker.getXVelocity() > 0;
                    }

                    if (swipeAction) {
                        Logger.info(TAG, "applySwipeAction viewWidth %d", viewWidth);

                        final ViewPropertyAnimator animate = adRow.animate();
                        // Slides the row one full container width in the swipe direction, then
                        // collapses the container.
                        animate.translationX(
                                goRight ? viewWidth : -viewWidth)
                                .setDuration(animDuration)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        applySwipeAnimation();
                                    }
                                });

                    } else {
                        // cancel
                        adRow.animate().translationX(0)
                                .setDuration(animDuration)
                                .setListener(null);
                    }
                    velocityTracker.recycle();
                    velocityTracker = null;
                    // Lets the parent intercept again now that the horizontal drag is over.
                    swipeContainer.requestDisallowInterceptTouchEvent(false);
                    setAdForeground(null);
                    callDispatch = false;
                } else {
                    // A release without a swipe is a tap: it is hit-tested and clicked, and the UP
                    // is reported as not consumed.
                    dispatchClick();
                    consumedEvent = false;
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                }

                // End of gesture: the DOWN point and swipe flag are reset, and the delayed header
                // update is scheduled.
                downX = 0;
                downY = 0;
                swiping = false;
                setTouchState(true);
                break;

            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    // A cancelled swipe always springs back to zero and never dismisses.
                    adRow.animate().translationX(0)
                            .setDuration(animDuration)
                            .setListener(null);
                    velocityTracker.recycle();
                    velocityTracker = null;
                    swipeContainer.requestDisallowInterceptTouchEvent(false);
                    setAdForeground(null);
                } else {
                    // A cancel without a swipe puts the borderless ripple back on the row.
                    handleCancelNonSwipeEvent();
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                }
                downX = 0;
                downY = 0;
                swiping = false;
                setTouchState(true);
                break;

            case MotionEvent.ACTION_MOVE:
                // No DOWN was tracked for this gesture, or its tracker has already been released.
                if (velocityTracker == null) {
                    return false;
                }

                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;

                // A swipe starts once horizontal travel exceeds the touch slop and vertical travel
                // is under two thirds of it. Example: with a slop of 24, dx 30 and dy 15, 15 is
                // below 20, so swiping begins.
                if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 1.5) {
                    if (!swiping) {
                        swiping = true;
                    }

                    if (swiping) {
                        // Recomputed on each qualifying move from the current direction, so with
                        // dx 30 and a slop of 24 the row is drawn at 6. Disallowing interception
                        // stops the parent from taking the drag.
                        slopOffset = deltaX > 0 ? touchSlop : -touchSlop;
                        swipeContainer.requestDisallowInterceptTouchEvent(true);
                    }
                }

                if (swiping) {
                    float deltaTranslationX = deltaX - slopOffset;
                    adRow.setTranslationX(deltaTranslationX);
                }
                break;
        }

        //forward the event to the view holder unless a swipe was completed
        if (callDispatch) {
            // Events that reach this point, including DOWN, MOVE, CANCEL and the UP of a tap, are
            // also passed to the holder.
            viewHolder.dispatchTouch(event);
        }

        return consumedEvent;
    }

    /**
     * cancel animtion.
     */
    void cancelSwipeAnimation() { //hierarchy has changed, clear the animation and restore ui
        // Only a HideAdAnimation is finished early. The container is hidden at full height, the ad
        // is marked shown and the row is reset, so the container is not left half-collapsed.
        if(swipeContainer != null && adRow != null) {

            Animation animation = swipeContainer.getAnimation();
            if(animation != null && animation instanceof HideAdAnimation) {
                ((HideAdAnimation) animation).finishHide();
                resetAdRow();
            }
        }
    }
}
