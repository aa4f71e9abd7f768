package com.garrobex.ui.appbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garrobex.pim.appbar.PIMToolbar;
import com.garrobex.ui.actionbarlayout.ActionBarLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app bar: titles in the AppBarView, an inline action item with a menu over the toolbar; the
 * action bar layout's drawer handle.
 */
@RunWith(RobolectricTestRunner.class)
public class AppBarItemTest {

    @Test
    public void inlineItemCoversTheBarRunsItsMenuAndEndsOnAction() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PIMToolbar toolbar = new PIMToolbar(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(toolbar, new ViewGroup.LayoutParams(1080, 168));
        toolbar.setTitle("Inbox");
        assertEquals("Inbox", toolbar.getAppBarView().getTitleView().getText().toString());

        List<String> events = new ArrayList<>();
        AppBarItem.Builder builder = new AppBarItem.Builder(toolbar, 0);
        builder.setListener(new MenuBarItem.MenuListener() {
            @Override public void onUpdate(BarItem item) { events.add("update"); }
            @Override public void onAttach(BarItem item) { events.add("attach"); }
            @Override public void onDetach(BarItem item) { events.add("detach"); }
            @Override public boolean onMenuItemClick(MenuItem item) { events.add("menu " + item.getTitle()); return true; }
        });
        AppBarItem item = builder.build();
        MenuItem delete = item.getMenu().add(0, 7, 0, "Delete");
        toolbar.addItem(item);
        item.setTitle("2 selected");
        layout(activity);

        assertSame(toolbar, item.getLayout().getParent());
        assertEquals(1080, item.getLayout().getWidth());
        assertEquals(View.INVISIBLE, toolbar.getAppBarView().getVisibility());

        item.getMenu().performIdentifierAction(7, 0);
        item.performAction();
        layout(activity);

        assertNull(item.getLayout().getParent());
        assertEquals(View.VISIBLE, toolbar.getAppBarView().getVisibility());
        assertEquals("[attach, update, menu Delete, detach]", events.toString());
        assertEquals("Delete", delete.getTitle());
    }

    @Test
    public void drawerHandleTapOpensAndClosesItsDrawer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActionBarLayout bar = new ActionBarLayout(activity);
        bar.setAnimator(new ActionBarLayout.DrawerAnimator() {
            @Override public void animateOpen(ActionBarLayout parent, ActionBarLayout drawer) { drawer.setVisibility(View.VISIBLE); }
            @Override public void animateClose(ActionBarLayout parent, ActionBarLayout drawer) { drawer.setVisibility(View.GONE); }
            @Override public void onMeasured(ActionBarLayout parent) { }
            @Override public void onLayouted(ActionBarLayout parent) { }
        });
        FrameLayout content = new FrameLayout(activity);
        View handle = new View(activity);
        handle.setId(View.generateViewId());
        content.addView(handle);
        bar.addView(content);
        ActionBarLayout drawer = new ActionBarLayout(activity);
        bar.addView(drawer);
        drawer.setDrawerHandleId(handle.getId());
        activity.setContentView(bar);
        layout(activity);

        handle.performClick();
        assertTrue(bar.isDrawerOpen());
        handle.performClick();
        assertFalse(bar.isDrawerOpen());
    }

    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }
}
