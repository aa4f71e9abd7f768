/*
 * Hosts at most one alert view at a time and swaps it when setCurrentAlert, clearAlert or a
 * router's dismiss callback asks. setCurrentAlert builds a fresh AlertRouter and asks the Alert
 * for its view. showAlertView then animates the old view out and the new one in, telling the old
 * router's listeners of the removal before telling the new router's listeners the alert was shown.
 * While animations run, each OutlineAnimator clips its view to a changing height and requests
 * layout, and onMeasure caps the container's height at the larger of the two clip heights.
 */
package com.garrobex.widget.alertview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * This FrameLayout controls the transitions into and out of the alert views. It acts as the root
 * of the alert view tree.
 */
public abstract class AlertContainer extends FrameLayout implements AlertRouter.AlertDismissListener {

    /**
     * The alert last passed to setCurrentAlert; it is set to null before the view swap when
     * clearing or dismissing.
     */
    private Alert currentAlert;
    /**
     * View and router of the current alert; an outgoing view is then referenced only by its
     * hide-animation listeners.
     */
    private View currentView;
    private AlertRouter router;
    private AlertListener globalListener;
    private int[] styles;
    /**
     * Animators driving the clip of the incoming and outgoing views; each becomes null once its
     * animation ends or its view is removed, and onMeasure reads both through getMaxHeight.
     */
    private OutlineAnimator showingOutline;
    private OutlineAnimator hidingOutline;
    /**
     * When false, showAlertView swaps views with no animation; setCurrentAlert turns it off only
     * for one call, when the same alert is set again.
     */
    private boolean animate = true;

    /**
     * Used by android layout constructor, do not call.
     */
    AlertContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Used by android layout constructor, do not call.
     */
    AlertContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Dismisses the given alert if it is the currently visible alert
     */
    @Override
    public void onAlertDismissed(Alert alert) {
        // Compared with the current alert so that a dismiss from a router whose alert was already
        // replaced does nothing.
        if (alert.equals(currentAlert)) {
            currentAlert = null;
            // A null view removes the current one, and the old router's listeners receive
            // DISMISSED.
            showAlertView(null, null, null, AlertListener.RemovalReason.DISMISSED);
        }
    }

    /**
     * Removes the given alert view
     */
    void removeAlertView(View view) {

        //Hide the view while removing it, then restore its visibility and alpha
        view.setVisibility(View.GONE);
        removeView(view);
        view.setVisibility(View.VISIBLE);
        // The hide animation may have left alpha near 0, so it is reset to fully opaque.
        view.setAlpha(1.0f);

        // Dropping animators tied to this view stops getMaxHeight from capping the container by a
        // view that is no longer in it.
        if (hidingOutline != null && hidingOutline.view == view) {
            hidingOutline = null;
        }
        if (showingOutline != null && showingOutline.view == view) {
            showingOutline = null;
        }
    }

    /**
     * Clears the currently visible Alert
     */
    public void clearAlert() {
        currentAlert = null;
        // Clearing reports REPLACED, not DISMISSED, to the old alert's listeners.
        showAlertView(null, null, null, AlertListener.RemovalReason.REPLACED);
    }

    /**
     * Returns the current Alert in the view
     */
    public Alert getCurrentAlert() {
        return currentAlert;
    }

    /**
     * Returns the view created by the current Alert
     */
    View getCurrentView() {
        return currentView;
    }

    /**
     * Returns the listener that's not tied to any specific Alert
     */
    AlertListener getGlobalListener() {
        return globalListener;
    }

    /**
     * Returns the router responsible for the current view
     */
    AlertRouter getRouter() {
        return router;
    }

    boolean isAnimate() {
        return animate;
    }

    int[] getStyles() {
        return this.styles;
    }

    /**
     * Returns true if the view currently contains an Alert
     */
    public boolean hasAlert() {
        return currentAlert != null;
    }

    void loadStyles(TypedArray attrs) {
        AlertStyle[] allStyles = AlertStyle.values();
        // One entry fewer than AlertStyle has constants, so the last constant, CUSTOM, gets no
        // entry, and index i matches the ordinal of allStyles[i]; with nine constants, styles
        // holds eight ids.
        styles = new int[allStyles.length - 1];
        //Ignore CUSTOM style
        for (int i = 0; i < styles.length; i++) {
            // Falls back to the style's default resource when the theme does not set the
            // attribute.
            styles[i] = attrs.getResourceId(allStyles[i].getAttrId(), allStyles[i].getDefaultResId());
        }
    }

    /**
     * Shows the given view
     *
     * @param view       The view to show, if null, the current Alert will be cleared.
     * @param router     The router responsible for this branch of the new view (this is null when the view is null)
     * @param transition The transition to use to animate the view into position or null
     */
    void showAlertView(View view, final AlertTransitionListener transition, AlertRouter router,
                       AlertListener.RemovalReason reason) {
        final View oldView = currentView;
        // oldRouter stays null when no view was showing, so no removed event is sent in that case.
        AlertRouter oldRouter = null;
        if (oldView != null) {
            if (animate) {
                float currentY = getTranslationY();
                // The hide animation runs from 1 down to 0, unless the container has a non-zero
                // translation Y, in which case that translation is the starting value.
                float startValue = currentY == 0 ? 1 : currentY;
                final ValueAnimator removeAnimation =
                        ValueAnimator.ofFloat(startValue, 0f).setDuration(getResources().getInteger(
                                android.R.integer.config_longAnimTime) * 2);
                // Creating the animator makes it the outgoing view's outline provider; a showing
                // animator for the same view is dropped so only the hiding clip counts in
                // getMaxHeight.
                hidingOutline = new OutlineAnimator(currentView, transition);
                if (showingOutline != null && showingOutline.view == currentView) {
                    showingOutline = null;
                }
                removeAnimation.addUpdateListener(hidingOutline);
                removeAnimation.addListener(hidingOutline);
                removeAnimation.setInterpolator(new DecelerateInterpolator(4));
                // The old view is removed only when the hide animation ends, so for a while it
                // stays in the container alongside the incoming view.
                removeAnimation.addListener(new RemoveViewListener(currentView));
                removeAnimation.start();
            } else {
                removeAlertView(oldView);
            }
            if (this.router != null) {
                oldRouter = this.router;
            }
        }
        setTranslationY(0);
        currentView = view;
        this.router = router;
        if (view != null) {
            // Full width and the content's height; the show animation then grows the clip from 0
            // to that height.
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // isLaidOut is false before the container's first layout, so an alert set then appears
            // without animation or clipping.
            if (animate && isLaidOut()) {
                final ValueAnimator addViewAnimation =
                        ValueAnimator.ofFloat(0, 1).setDuration(getResources().getInteger(
                                android.R.integer.config_longAnimTime) * 2);
                showingOutline = new OutlineAnimator(currentView, transition);
                addViewAnimation.addUpdateListener(showingOutline);
                addViewAnimation.addListener(showingOutline);
                addViewAnimation.setInterpolator(new DecelerateInterpolator(4));
                addViewAnimation.start();
            }
            // Sent when the swap is requested, not when the hide animation ends.
            if (oldRouter != null) {
                oldRouter.dispatchRemoved(reason);
            }
            if (this.router != null) {
                router.dispatchShown();
            }
        } else {
            if (oldRouter != null) {
                oldRouter.dispatchRemoved(reason);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int maxHeight = getMaxHeight();
        int currentHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ?
                MeasureSpec.getSize(heightMeasureSpec) : -1;
        // Only an AT_MOST spec larger than the cap is cut: with AT_MOST 800 and a clip height of
        // 120 the container measures 120 tall. EXACTLY and UNSPECIFIED specs give -1 and are never
        // cut, and a cap of -1 means no animation is running.
        if (maxHeight >= 0 && currentHeight > maxHeight) {
            setMeasuredDimension(getMeasuredWidth(), maxHeight);
        }
    }

    //Returns the greatest clip height of the current animations, or -1 if no animations have
    //a clip height
    private int getMaxHeight() {
        // clipHeight starts at 0, so an animator that has not yet reached a sized frame gives a
        // cap of 0.
        int animatorMax = showingOutline != null ? showingOutline.clipHeight : -1;
        if (hidingOutline != null) {
            animatorMax = Math.max(animatorMax, hidingOutline.clipHeight);
        }
        return animatorMax;
    }

    /**
     * Sets the currently shown alert
     */
    public void setCurrentAlert(Alert alert) {
        if (alert == null) {
            clearAlert();
        } else {
            if (alert.equals(currentAlert)) {
                // Setting the same alert again drops pending outline animators and turns animation
                // off, so the new view replaces the old one at once with no clipping.
                animate = false;
                showingOutline = null;
                hidingOutline = null;
            } else {
                animate = true;
            }
            currentAlert = alert;
            // A new router is made on each call and gets the global listener now;
            // setGlobalAlertListener later updates only the router of the current view.
            AlertRouter router = new AlertRouter(alert, this);
            router.setExtraListener(globalListener);
            // create marks the alert realized, after which its ensureCreated calls throw.
            View view = alert.create(getContext(), this, router, styles);
            if (view != null) {
                showAlertView(view, alert.getTransition(), router, AlertListener.RemovalReason.REPLACED);
                // Restored so later swaps animate again.
                animate = true;
            } else {
                throw new IllegalArgumentException("Alert did not create a view");
            }
        }
    }

    /**
     * Sets a listener that receives the events of every alert shown in this container
     */
    public void setGlobalAlertListener(AlertListener globalListener) {
        this.globalListener = globalListener;
        if (router != null) {
            router.setExtraListener(globalListener);
        }
    }

    void setStyles(int[] styles) {
        this.styles = styles;
    }

    /**
     * Clips its view to a rectangle from the top down to clipHeight and moves that height with the
     * animator's value, while also driving alpha or a custom transition.
     */
    private class OutlineAnimator extends ViewOutlineProvider implements
            ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

        private final View view;
        private int clipHeight;
        private int fullHeight;
        private AlertTransitionListener transitionListener;
        private AlertTransitionListener.TransitionProgress progress;

        OutlineAnimator(View view, AlertTransitionListener transitionListener) {
            this.view = view;
            if (transitionListener != null) {
                this.transitionListener = transitionListener;
                progress = new AlertTransitionListener.TransitionProgress();
            }
            fullHeight = clipHeight = 0;
            // With clipping on, the outline set by getOutline bounds what the view draws.
            view.setOutlineProvider(this);
            view.setClipToOutline(true);
        }

        @Override
        public void getOutline(View view, Outline outline) {
            outline.setRect(0, 0, view.getWidth(), clipHeight);
        }


        @Override
        public void onAnimationStart(Animator animator) {
            //noop
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // Clears the container's field only if it still refers to this animator, since a newer
            // animation may have replaced it.
            if (showingOutline == this) {
                showingOutline = null;
            }
            if (hidingOutline == this) {
                hidingOutline = null;
            }
            // Clipping stays on, now to the outline taken from the view's background.
            view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            //noop
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
            //noop
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
            // While a layout is pending the measured height may be stale, so fullHeight is cleared
            // and read again on the first frame after layout completes.
            if (view.isLayoutRequested()) {
                fullHeight = 0;
            } else if (fullHeight == 0) {
                fullHeight = view.getMeasuredHeight();
            }
            float animatedValue = (Float) animator.getAnimatedValue();
            // A transition listener replaces the default alpha fade and receives the animated
            // value through TransitionProgress.
            if (transitionListener != null) {
                progress.setProgress(animatedValue);
                transitionListener.onTransition(progress);
            } else {
                view.setAlpha(animatedValue);
            }
            if (fullHeight != 0) {
                // For example, a value of 0.5 with fullHeight 240 gives a clip of 120 px; the view
                // is redrawn and laid out again only when this integer changes, and that layout
                // request lets the container's onMeasure use the new cap.
                int newHeight = (int) (animatedValue * fullHeight);
                if (newHeight != clipHeight) {
                    clipHeight = newHeight;
                    view.invalidateOutline();
                    view.invalidate();
                    view.requestLayout();
                }
            }
        }
    }

    /**
     * Removes the outgoing view once its hide animation ends.
     */
    private class RemoveViewListener extends AnimatorListenerAdapter {
        final View view;

        public RemoveViewListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            super.onAnimationEnd(animator);
            removeAlertView(view);
        }

    }
}
