package com.garrobex.emailviews.ui.compose.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.garrobex.common.ui.richtextformattoolbar.RichTextFormatToolbar;

/**
 * Extension to the {@link FrameLayout} to animate the change in height of its content.
 */
public class AnimatedLayout extends FrameLayout {

    /**
     * Tag for log output; no logging in this class uses it yet.
     */
    private static final String TAG = AnimatedLayout.class.getSimpleName();

    /**
     * Last requested visibility: VISIBLE, or INVISIBLE for any other request. It starts INVISIBLE
     * and can differ from the View's real visibility.
     */
    protected int visibility = View.INVISIBLE;

    private RichTextFormatToolbar.VisibilityChangedListener visibilityListener;

    private int heightDelta;

    private int targetHeight;

    private int mContentHeight;

    private Animator showAnimator;

    private Animator hideAnimator;

    private Animator diffAnimator;

    /**
     * ObjectAnimator finds the setter setDiffH by reflection from this name, so renaming either
     * one stops the diff animation from updating the height.
     */
    private static final String DIFF_HEIGHT_PROPERTY = "DiffH";

    /**
     * ObjectAnimator resolves this name to setHeight_f by reflection; keep the two names in step.
     */
    private static final String HEIGHT = "Height_f";

    /**
     * With a duration of 0 every animator jumps straight to its end value when started.
     */
    private static final int ANIMATION_DURATION = 0;

    public AnimatedLayout(Context context) {
        super(context);
    }

    public AnimatedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AnimatedLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setOnVisibilityChangedListener(RichTextFormatToolbar.VisibilityChangedListener listener) {
        visibilityListener = listener;
    }

    /**
     * Only the first child counts, measured at the current width with at most Short.MAX_VALUE
     * (32767) px of height. Returns 0 when there are no children.
     */
    private int getContentHeight() {
        int height = 0;
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(Short.MAX_VALUE, MeasureSpec.AT_MOST);
            child.measure(widthSpec, heightSpec);
            child.getMeasuredHeight();
            height = child.getMeasuredHeight();
        }
        return height;
    }

    /**
     * Re-measures the content and animates from mContentHeight to the new size. For example, at
     * 100 px with content now 140 px, heightDelta is 40 and setDiffH runs 100 to 140.
     */
    public void refreshContentHeight() {
        int contentHeight = getContentHeight();

        if (targetHeight != contentHeight) {
            if (diffAnimator != null && diffAnimator.isRunning()) {
                diffAnimator.cancel();

                // If the diff animation is currently running, reset mContentHeight so that
                // the animation finishes at the correct size
                mContentHeight = targetHeight;
            }

            // targetHeight must be set before heightDelta, since the diff listener copies it into
            // mContentHeight when the animation ends or is cancelled.
            targetHeight = contentHeight;
            heightDelta = targetHeight - mContentHeight;

            // A zero delta still records the new target but starts no animation.
            if (heightDelta != 0) {
                ensureAnimators();
                diffAnimator.start();
            }
        }
    }

    /**
     * Listener to cancel the hide animation if the show is started.
     */
    private final Animator.AnimatorListener showListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            // ensureAnimators creates all three animators together before any of them starts, so
            // hideAnimator is non-null here.
            if (hideAnimator.isRunning()) {
                hideAnimator.cancel();
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * Listener to cancel other animations if this animator is started.
     */
    private final Animator.AnimatorListener diffListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            if (hideAnimator.isRunning()) {
                hideAnimator.cancel();
            }

            if (showAnimator.isRunning()) {
                showAnimator.cancel();
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Makes the reached size the base for the next delta, so a later refresh starts from
            // where this one stopped.
            mContentHeight = targetHeight;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            mContentHeight = targetHeight;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * Listener to cancel the show animation if the hide is started.
     */
    private final Animator.AnimatorListener hideListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            if (showAnimator.isRunning()) {
                showAnimator.cancel();
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * Show and hide both drive Height_f, show from 0 to 1 and hide from 1 to 0. The diff animator
     * drives DiffH from 0 to 1.
     */
    private void ensureAnimators() {
        // If one is not yet initialized, they're all uninitialized
        if (showAnimator == null) {
            showAnimator = ObjectAnimator.ofFloat(this, HEIGHT, 0.0f, 1.0f);
            diffAnimator = ObjectAnimator.ofFloat(this, DIFF_HEIGHT_PROPERTY, 0.0f, 1.0f);
            hideAnimator = ObjectAnimator.ofFloat(this, HEIGHT, 1.0f, 0.0f);

            showAnimator.setInterpolator(new LinearInterpolator());
            diffAnimator.setInterpolator(new LinearInterpolator());

            showAnimator.setDuration(ANIMATION_DURATION);
            diffAnimator.setDuration(ANIMATION_DURATION);
            diffAnimator.addListener(diffListener);
            showAnimator.addListener(showListener);

            hideAnimator.setInterpolator(new LinearInterpolator());
            hideAnimator.setDuration(ANIMATION_DURATION);

            hideAnimator.addListener(hideListener);
        }
    }

    /**
     * Sets the visibility of the layout, animating between the content's current height and the change in size.
     *
     * @param visibility
     *            One of {@link View#VISIBLE}, {@link View#INVISIBLE}, or {@link View#GONE}.
     */
    @Override
    public void setVisibility(int visibility) {
        this.visibility = visibility;
        // Captured before animating because setHeight_f scales this value. Show and hide then run
        // between 0 and the content's current height.
        mContentHeight = getContentHeight();
        if (this.visibility == View.VISIBLE) {
            super.setVisibility(visibility);
            requestLayout();

            ensureAnimators();
            if (showAnimator != null) {
                showAnimator.start();
            }
        } else {
            // GONE and INVISIBLE are both stored as INVISIBLE. This branch never calls
            // super.setVisibility, so hiding only animates the height down to 0.
            this.visibility = View.INVISIBLE;
            ensureAnimators();
            if (hideAnimator != null) {
                hideAnimator.start();
            }
        }
    }

    /**
     * Used by {@link #showAnimator} and {@link #hideAnimator} to animate the height between 0 and
     * {@link #mContentHeight}.
     *
     * @param progress
     *            Between 1.0 and 0.0
     */
    public void setHeight_f(float progress) {

        //Get the current height of the layout
        ViewGroup.LayoutParams params = this.getLayoutParams();
        // Assumes layout params are already set. At progress 0.5 with 200 px of content the height
        // is 100 px.
        params.height = (int) (mContentHeight * progress);

        if (this.getChildCount() > 0) {
            View child = this.getChildAt(0);
            FrameLayout.LayoutParams childParams = (FrameLayout.LayoutParams) child.getLayoutParams();
            // Always zero or negative: 100 - 200 = -100 moves the child up by 100 px, so its
            // bottom part stays in view while the layout shrinks.
            int bottomMargin = params.height - mContentHeight;
            childParams.topMargin = bottomMargin;
            child.setLayoutParams(childParams);
        }
        this.setLayoutParams(params);

        //The only way to get the layout to update is to call requestLayout
        requestLayout();
    }

    /**
     * Used by {@link #diffAnimator} to animate between {@link #mContentHeight} and {@link #targetHeight}.
     *
     * @param progress
     *            Between 0.0 and 1.0
     */
    public void setDiffH(float progress) {
        // With heightDelta 40, progress 0.5 and mContentHeight 100, the height is 120.
        int animatedValue = (int) (heightDelta * progress) + mContentHeight;
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = animatedValue;
        setLayoutParams(params);
        requestLayout();
    }

    /**
     * Returns the last value passed to setVisibility, collapsed to VISIBLE or INVISIBLE, not the
     * View's own visibility.
     */
    public int getRequestedVisibility() {
        return visibility;
    }
}
