package com.garrobex.widget.fab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.garrobex.widget.fab.toolbar.FloatingToolbar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The floating toolbar: the round button opens a bar of menu icons, an icon runs its item. */
@RunWith(RobolectricTestRunner.class)
public class FloatingToolbarTest {

    /** The toolbar sits at the top or bottom of a RelativeLayout: here at the bottom of the activity's. */
    private static FloatingToolbar atTheBottom(Activity activity, FloatingToolbar toolbar) {
        RelativeLayout root = new RelativeLayout(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1080, 400);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        root.addView(toolbar, params);
        activity.setContentView(root);
        return toolbar;
    }

    @Test
    public void buttonExpandsToIconsAndAnIconRunsItsItem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FloatingToolbar toolbar = atTheBottom(activity, new FloatingToolbar(activity));
        toolbar.getMenu().add(0, 1, 0, "Reply").setIcon(R.drawable.ic_add_grey600_24dp);
        toolbar.getMenu().add(0, 2, 1, "Archive").setIcon(R.drawable.ic_add_grey600_24dp);
        toolbar.refreshMenu();
        List<String> clicked = new ArrayList<>();
        toolbar.setOnMenuItemClickListener(item -> clicked.add(item.getTitle().toString()));
        FanLayoutTest.layout(activity);
        assertFalse(toolbar.isExpanded());

        assertTrue(toolbar.expand());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        FanLayoutTest.layout(activity);
        assertTrue(toolbar.isExpanded());

        View archive = toolbar.findViewById(R.id.fab_toolbar_icon_1);
        assertEquals(View.VISIBLE, archive.getVisibility());
        archive.performClick();
        assertEquals("[Archive]", clicked.toString());

        assertTrue(toolbar.collapse());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(toolbar.isExpanded());
    }

    @Test
    public void aFirstExpandOfALaidOutToolbarExpandsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FloatingToolbar toolbar = atTheBottom(activity, new FloatingToolbar(activity));
        ShadowLooper.idleMainLooper();
        assertTrue(toolbar.isLaidOut());

        assertTrue(toolbar.expand());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(toolbar.isExpanded());
    }

    @Test
    public void collapseBeforeTheFirstMeasureCancelsAnEarlierExpand() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FloatingToolbar toolbar = new FloatingToolbar(activity);
        assertTrue(toolbar.expand());
        assertTrue(toolbar.collapse());
        atTheBottom(activity, toolbar);
        FanLayoutTest.layout(activity);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(toolbar.isExpanded());
    }
}
