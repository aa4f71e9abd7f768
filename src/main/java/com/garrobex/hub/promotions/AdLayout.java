/*
 * Turns touches on an ad row into either a swipe-to-dismiss gesture or a click. Non-touchpad
 * events outside the AdChoices placeholder are taken from the child views and sent through
 * onTouchEvent to a lazily created AdTouchListener. The same view holder is shared with that
 * listener. setViewHolder must be called before the first touch, because interception reads the
 * holder to choose the exempt placeholder. setSwipeContainer gives the listener the view it
 * searches and animates.
 */
package com.garrobex.hub.promotions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garrobex.hub.R;

import ixtevex.HubListAdapter.AdHeaderHolder;

import app.log.Logger;

/**
 * A subclass of relative layout that handles ad touch swipe actions.
 */
public class AdLayout extends RelativeLayout {

    /**
     * Bound ad holder: it chooses which AdChoices placeholder is exempt from interception, and it
     * is refreshed on configuration changes.
     */
    private AdHeaderHolder viewHolder;
    private AdTouchListener touchListener;

    public AdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private AdTouchListener getTouchListener() {
        /* put in getter so don't have to check if not null */
        if (touchListener == null) {
            touchListener = new AdTouchListener(getContext());
        }

        return touchListener;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        if (viewHolder != null) {
            viewHolder.refreshNativeAd();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends any running hide animation right away, so a detached container is left hidden at
        // full height with its row reset, instead of stopping mid-collapse.
        getTouchListener().cancelSwipeAnimation();
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        //ignore touch event coming from a touchpad
        if (ev.getSource() == InputDevice.SOURCE_TOUCHPAD) {
            return false;
        }

        View view = null;
        // Only content and install ads have an AdChoices placeholder. For any other ad, view stays
        // null and every non-touchpad event is intercepted.
        if (viewHolder.isContentAd()) {
            view = findViewById(R.id.content_ad_choices_placeholder);
        } else if (viewHolder.isInstallAd()) {
            view = findViewById(R.id.app_install_ad_choices_placeholder);
        }

        //don't intercept press events on the AdChoices views
        if (view != null && AdTouchListener.isPointInView(view, ev.getRawX(), ev.getRawY())) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                Logger.info("ALayout", "clicked on %s", 1);
            }
            return false;
        } else {//ripple effect set to anywhere else so its clipped
            // Resolves the theme's borderless selectable background and sets it as the row's
            // foreground on each intercepted event, so the ripple covers the whole row. The
            // listener clears it again after a swipe or a handled click.
            TypedValue outValue = new TypedValue();
            Resources.Theme theme = getContext().getTheme();
            theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
            Drawable foreground = getContext().getResources().getDrawable(outValue.resourceId, theme);
            final View adRow = findViewById(R.id.ad_row);
            adRow.setForeground(foreground);
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //ignore touch event coming from a touchpad
        if (event.getSource() == InputDevice.SOURCE_TOUCHPAD) {
            return false;
        }

        // Returns the listener's consumed flag, which is false for the UP that ends a tap.
        return getTouchListener().onTouch(this, event);
    }

    public void setSwipeContainer(ViewGroup swipeContainer) {
        getTouchListener().setSwipeContainer(swipeContainer);
    }

    public void setViewHolder(AdHeaderHolder viewHolder) {
        this.viewHolder = viewHolder;
        getTouchListener().setViewHolder(viewHolder);
    }
}
