package com.garrobex.widget.alertview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.OvershootInterpolator;

/**
 * Alert container for the Snack Bar.
 *
 * Its height animates to the measured height of the current alert view when an alert is shown, and back to 0 when
 * there is none. The background color is loaded from the snack bar style.
 */
public final class SnackBarView extends AlertContainer {
    private static final String TAG = SnackBarView.class.getSimpleName();

    private final boolean debuggable;

    /**
     * Kept so that a new target can cancel the running animation.
     */
    private ValueAnimator animator;

    /**
     * The current animator animated value for the current layout
     *
     */
    private int currentHeight = 0;

    private final int backgroundColor;

    /**
     * Animate and set the current height of the layout
     */
    private void animateToHeight(final int targetHeight) {
        // Cancelled before the equality check, so an older animation stops moving the height even
        // when the new target equals the current value.
        if (animator != null) {
            animator.cancel();
        }

        if (currentHeight == targetHeight) {
            return;
        }

        if (isAnimate()) {
            animator = ValueAnimator.ofInt(currentHeight, targetHeight)
                .setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));

            // The overshoot carries the value briefly past the target. When shrinking to 0 it goes
            // negative, hence the clamp below.
            animator.setInterpolator(new OvershootInterpolator(0.4f));

            animator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override public void onAnimationUpdate(final ValueAnimator animation) {
                        currentHeight = (Integer) animation.getAnimatedValue();
                        if (currentHeight < 0) {
                            currentHeight = 0;
                        }
                        // Every frame asks for a new layout; onMeasure reports currentHeight as
                        // this view's height.
                        requestLayout();
                    }
                });
            animator.start();
        } else {
            currentHeight = targetHeight;
            if (currentHeight < 0) {
                currentHeight = 0;
            }
            requestLayout();
        }
    }

    private int loadBackgroundColor(final int[] styleIds) {

        // Takes the SNACKBAR entry of the resolved styles. If that style has no color, -1 is
        // returned, which as ARGB is 0xFFFFFFFF.
        final int style = styleIds[AlertStyle.SNACKBAR.ordinal()];
        final TypedArray appearance = getContext().getTheme().obtainStyledAttributes(style, Styleables.attrsTheme);
        int color = -1;

        // Missing attributes throw only in debuggable apps. Other builds fall through to the
        // default color.
        if (debuggable) {
            if (appearance.getIndexCount() == 0) {
                appearance.recycle();
                throw new IllegalArgumentException("Assigned style " + style + " cannot be loaded");
            }

            if (!appearance.hasValue(Styleables.indexColor)) {
                appearance.recycle();
                throw new IllegalArgumentException("Assigned style " + style + " does not have a background color." +
                    " Please make sure the style matches R.styleable.AlertAppearance");
            }
            if (!appearance.hasValue(Styleables.indexTextStyle)) {
                appearance.recycle();
                throw new IllegalArgumentException("Assigned style " + style + " does not have a style for the font" +
                    " colors. Please make sure the style matches R.styleable.AlertAppearance");
            }
        }

        color = appearance.getColor(Styleables.indexColor, color);

        try {
            // Logs on every construction, not only in debuggable builds.
            Log.d(TAG, "Background color: #" + Integer.toHexString(color)
                + " loaded from style " + getResources().getResourceName(style));
        } catch (UnsupportedOperationException e) {
            // The resource name is only needed for the log
        }

        appearance.recycle();
        return color;
    }

    private int[] resolveStyleIds(final TypedArray styles) {
        // If the value for a given style is not present, an ArrayIndexOutOfBoundsException may be thrown from
        // TypedArray. We catch this exception and load the attribute's default value.
        final AlertStyle[] allStyles = AlertStyle.values();
        // One slot fewer than AlertStyle has constants: the last constant gets no entry, and
        // styleIds[i] belongs to values()[i]. SNACKBAR must not be the last constant, or
        // loadBackgroundColor indexes past the end.
        final int[] styleIds = new int[allStyles.length - 1];

        for (int counter = 0; counter < styleIds.length; counter++) {
            try {
                styleIds[counter] = styles.getResourceId(
                    allStyles[counter].getAttrId(), allStyles[counter].getDefaultResId());
            } catch (final ArrayIndexOutOfBoundsException e) {
                styleIds[counter] = allStyles[counter].getDefaultResId();
            }
        }
        return styleIds;
    }

    /**
     * Shows the alert view, then animates the height of this container to the measured height of the current view
     * (or to 0 if there is no current view).
     *
     * @param newChild object to be shown to the screen, the alert view's layout
     */
    @Override
    void showAlertView(final View newChild, final AlertTransitionListener listener,
                       final AlertRouter router, final AlertListener.RemovalReason reason) {
        // Runs first, so getCurrentView below reflects the newly shown view.
        super.showAlertView(newChild, listener, router, reason);

        if (getCurrentView() == null) {
            animateToHeight(0);
        } else {
            // First, we calculate the height that the Alert view would have at its current size
            final int heightSpec = MeasureSpec.makeMeasureSpec((1 << 30) - 1, MeasureSpec.AT_MOST);
            final int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
            // (1 << 30) - 1 is the largest size a MeasureSpec can hold, so AT_MOST leaves the
            // height practically unbounded. The width is this container's measured width, which is
            // 0 before its first measure.
            getCurrentView().measure(widthSpec, heightSpec);

            // Then, we apply that as the snpVal
            final int snpVal = getCurrentView().getMeasuredHeight();

            animateToHeight(snpVal);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
            heightMeasureSpec);
        // Height comes from the animation, not from the children.
        setMeasuredDimension(getMeasuredWidth(), currentHeight);
    }

    public SnackBarView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        setWillNotDraw(false);

        this.debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        final TypedArray appearance = context.getTheme().obtainStyledAttributes(
            attrs, Styleables.attrsSnackBar, 0, AlertStyles.defaultSnackBarStyle);

        // Styles must be set before loadBackgroundColor, which reads them back through
        // getStyles().
        setStyles(resolveStyleIds(appearance));
        backgroundColor = loadBackgroundColor(getStyles());
        this.setBackgroundColor(backgroundColor);

        // appearance is no longer read after resolveStyleIds.
        appearance.recycle();
    }

    public void dismiss() {
        clearAlert();
    }

    public boolean isShowing() {
        return hasAlert();
    }

    public SnackBarView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }
}
