/*
 * Navigator over a ViewPager: each move shifts the current page by one without animation, and
 * finishes the activity when no page remains in that direction; detach does nothing.
 */
package com.garrobex.emailviews.ui;

import android.app.Activity;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import navigation.Navigator;

public class ViewPagerNavigator implements Navigator {
    private ViewPager pager;
    private PagerAdapter adapter;
    private Activity activity;

    public ViewPagerNavigator(ViewPager pager, Activity activity) {
        this.pager = pager;
        this.adapter = pager.getAdapter();
        this.activity = activity;
    }

    @Override
    public void detach() {
    }

    @Override
    public void moveToNext() {
        int index = pager.getCurrentItem();
        // Next goes to the lower index: page 3 moves to 2, and page 0 finishes the activity.
        if (index > 0) {
            pager.setCurrentItem(index-1, false);
        } else {
            activity.finish();
        }
    }

    @Override
    public void moveToPrevious() {
        int index = pager.getCurrentItem();
        // Uses the adapter captured at construction; from the last page the activity finishes.
        if (index < adapter.getCount() - 1) {
            pager.setCurrentItem(index + 1, false);
        } else {
            activity.finish();
        }
    }
}
