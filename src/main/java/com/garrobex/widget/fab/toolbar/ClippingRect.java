/*
 * Holds the toolbar's content in a RelativeLayout whose width and margins are exposed as pixel
 * properties, so animators can shrink it to its first child's width and widen it again. Both
 * animator builders target the "widthInPx" property, which ObjectAnimator reaches through
 * getWidthInPx and setWidthInPx by reflection. The hide set also plays an inflated collapse
 * animation alongside a delayed shrink.
 */
package com.garrobex.widget.fab.toolbar;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.garrobex.widget.fab.DrawableIds;

public class ClippingRect extends RelativeLayout {
    public ClippingRect(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClippingRect(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public ClippingRect(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    // Width of the first child including its horizontal margins
    int getHiddenWidth() {
        View content = getChildAt(0);
        MarginLayoutParams layout_params = (MarginLayoutParams) content.getLayoutParams();
        return content.getMeasuredWidth() + layout_params.leftMargin + layout_params.rightMargin;
    }

    /**
     * Widens the bar back to the given width over 200 ms, the reverse of the hide animation's
     * width change.
     */
    AnimatorSet getShowAnimatorSet(int width) {
        AnimatorSet all_animators = new AnimatorSet();
        all_animators.setTarget(this);
        // With only an end value given, the start value is read through getWidthInPx, so the
        // animation begins from the current measured width.
        ObjectAnimator size_animator = ObjectAnimator.ofInt(this, "widthInPx", width);
        size_animator.setDuration(200);
        all_animators.play(size_animator);
        return all_animators;
    }

    AnimatorSet getHideAnimatorSet() {
        AnimatorSet all_animators = new AnimatorSet();
        all_animators.setTarget(this);

        AnimatorSet collapse_animators = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(),
                DrawableIds.collapseToolbar);
        collapse_animators.setTarget(this);

        // The target width is read when the set is built, not when it starts, so the first child
        // must already have been measured by then.
        ObjectAnimator size_animator = ObjectAnimator.ofInt(this, "widthInPx", getHiddenWidth());
        size_animator.setPropertyName("widthInPx");
        size_animator.setDuration(200);
        // With this delay the width change runs from 150 ms to 350 ms after the set starts, while
        // the collapse set begins at 0 ms.
        size_animator.setStartDelay(150);

        all_animators.play(collapse_animators).with(size_animator);
        return all_animators;
    }

    /**
     * Reports only the right margin, since setHorizontalMarginInPx writes the same value to both
     * sides.
     */
    public int getHorizontalMarginInPx() {
        RelativeLayout.LayoutParams layout_params = (RelativeLayout.LayoutParams) getLayoutParams();
        return layout_params.rightMargin;
    }

    public int getVerticalMarginInPx() {
        RelativeLayout.LayoutParams layout_params = (RelativeLayout.LayoutParams) getLayoutParams();
        return layout_params.bottomMargin;
    }

    /**
     * Returns the measured width rather than the layout-params width, so it reflects the last
     * layout pass; this is the value the width animators start from.
     */
    public int getWidthInPx() {
        return getMeasuredWidth();
    }

    public void setHorizontalMarginInPx(int horizontal_margin_in_px) {
        RelativeLayout.LayoutParams layout_params = (RelativeLayout.LayoutParams) getLayoutParams();
        layout_params.leftMargin = horizontal_margin_in_px;
        layout_params.rightMargin = horizontal_margin_in_px;
        // Reassigning the params is what makes the view request a new layout; changing the fields
        // alone would not.
        setLayoutParams(layout_params);
    }

    public void setVerticalMarginInPx(int vertical_margin_in_px) {
        RelativeLayout.LayoutParams layout_params = (RelativeLayout.LayoutParams) getLayoutParams();
        layout_params.topMargin = vertical_margin_in_px;
        layout_params.bottomMargin = vertical_margin_in_px;
        setLayoutParams(layout_params);
    }

    public void setWidthInPx(int width_in_px) {
        RelativeLayout.LayoutParams layout_params = (RelativeLayout.LayoutParams) getLayoutParams();
        layout_params.width = width_in_px;
        // Called on each animation frame for "widthInPx", so every frame triggers a relayout at
        // the new width.
        setLayoutParams(layout_params);
    }
}
