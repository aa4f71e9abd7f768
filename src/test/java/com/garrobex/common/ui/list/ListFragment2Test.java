package com.garrobex.common.ui.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garrobex.hub.R;
import com.garrobex.pim.appbar.PIMToolbarCompat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.adapter.CursorFactory;
import app.adapter.CursorRowHandler;
import search.SearchHost;
import search.SearchListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The list fragment of the rules and folder screens: clicks to the host, long press selects with a count. */
@RunWith(RobolectricTestRunner.class)
public class ListFragment2Test {

    public static class Host extends Activity implements SearchHost.Provider, ListHost, CursorRowHandler {
        BaseAdapter adapter;
        final List<String> events = new ArrayList<>();
        final Set<Object> selected = new LinkedHashSet<>();

        @Override public SearchListener getSearchListener(int listId) { return listId == 7 ? this : null; }
        @Override public void setSelectionActive(boolean active) { events.add("active " + active); }
        @Override public void onItemClicked(Object item) { events.add("click " + item); }
        @Override public void onItemLongPressed(Object item) { events.add("long " + item); }
        @Override public ViewType getViewType() { return ViewType.LIST; }
        @Override public BaseAdapter getAdapter() { return adapter; }
        @Override public CursorFactory getSelection() { return this; }
        @Override public void loadData(LoaderManager loaderManager, int id) { }
        @Override public void initLoader(LoaderManager loaderManager, int id) { events.add("init " + id); }

        @Override public boolean select(Object item) { return selected.add(item); }
        @Override public void deselect(Object item) { selected.remove(item); }
        @Override public void clearSelection() { selected.clear(); }
        @Override public boolean onCreateSelectionMenu(Menu menu) { return true; }
        @Override public boolean onSelectionMenuItemClicked(MenuItem item) { return true; }
        @Override public boolean contains(Object item) { return selected.contains(item); }
        @Override public int getSelectedCount() { return selected.size(); }
    }

    /** The fragment over the rows, in the host's container 7 below its toolbar. */
    private static ListFragment2 fragment(Host activity, List<String> rows) {
        activity.adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        PIMToolbarCompat toolbar = new PIMToolbarCompat(activity, null);
        toolbar.setId(R.id.toolbar_holder);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
        FrameLayout container = new FrameLayout(activity);
        container.setId(7);
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1000));
        activity.setContentView(root);
        ListFragment2 fragment = new ListFragment2();
        activity.getFragmentManager().beginTransaction().add(7, fragment).commitNow();
        return fragment;
    }

    @Test
    public void clicksReachTheHostAndLongPressSelects() {
        Host activity = Robolectric.buildActivity(Host.class).setup().get();
        ListFragment2 fragment = fragment(activity, List.of("Rule A", "Rule B", "Rule C"));
        fragment.setMultiSelectMode(true);
        ListView list = (ListView) fragment.getView().findViewById(R.id.list_view);
        assertEquals(3, list.getAdapter().getCount());

        // A long press selects the row and shows the bar; clicks then toggle rows.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(fragment.isActionModeActive());
        list.performItemClick(null, 2, 2);
        assertEquals(List.of("Rule A", "Rule C"), new ArrayList<>(activity.selected));
        list.performItemClick(null, 2, 2);
        list.performItemClick(null, 0, 0);
        assertEquals(List.of("init 7", "active true", "long Rule A"), activity.events);

        // The last row deselected ends the selection; a click then goes to the host.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        list.performItemClick(null, 1, 1);
        assertEquals(List.of("init 7", "active true", "long Rule A", "active false", "click Rule B"), activity.events);
    }

    @Test
    public void aSecondLongPressInSingleSelectModeSelectsNothingMore() {
        Host activity = Robolectric.buildActivity(Host.class).setup().get();
        ListFragment2 fragment = fragment(activity, List.of("Inbox", "Invoices", "Holidays"));
        ListView list = (ListView) fragment.getView().findViewById(R.id.list_view);

        // The bar shows the row pressed first; a long press on another row leaves the selection alone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(fragment.isActionModeActive());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        assertEquals(List.of("Invoices"), new ArrayList<>(activity.selected));
    }
}
