package com.garrobex.common.ui.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garrobex.hub.R;
import com.garrobex.widget.listview.BBListViewTest;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.pim.appbar.PIMToolbarCompat;
import com.garrobex.widget.listview.BBListView;

import java.util.ArrayList;
import java.util.List;

import app.adapter.BaseCursorAdapter;
import app.adapter.CursorFactory;
import app.adapter.CursorType;
import app.adapter.HubBaseAdapter;
import app.adapter.ListController;
import app.util.AbstractPredicate;
import appbar.styled.StyledAppBarItem;
import search.SearchHost;
import search.SearchListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The swipeable list fragment: its controller comes from the activity and gets the taps and the selection. */
@RunWith(RobolectricTestRunner.class)
public class BbListFragmentTest {

    public static class Host extends Activity implements SearchHost.Provider {
        Controller controller;

        @Override
        public SearchListener getSearchListener(int listId) {
            return listId == 7 ? controller : null;
        }
    }

    /** A controller over a cursor whose selection keeps the subjects of the selected rows. */
    static class Controller implements ListController, CursorFactory {
        final SectionedListAdapterTest.Rows rows;
        final HubBaseAdapter adapter;
        final List<String> events = new ArrayList<>();

        Controller(Context context, Cursor cursor) {
            rows = new SectionedListAdapterTest.Rows(context, cursor);
            adapter = new HubBaseAdapter(context, rows);
        }

        @Override public ItemListAdapter getItemListAdapter() { return adapter; }
        @Override public BaseAdapter getAdapter() { return rows; }
        @Override public ViewType getViewType() { return ViewType.STICKY_LIST; }
        @Override public CursorFactory getSelection() { return this; }
        @Override public void onItemClicked(Object item) { events.add("click " + ((Cursor) item).getString(1)); }
        @Override public void onItemLongPressed(Object item) { }
        @Override public void setSelectionActive(boolean active) { events.add("active " + active); }
        @Override public void initLoader(LoaderManager loaderManager, int id) { events.add("init " + id); }
        @Override public void loadData(LoaderManager loaderManager, int id) { }
        @Override public void destroyLoader(LoaderManager loaderManager, int id) { }
        @Override public void restartLoader(LoaderManager loaderManager, int id) { }
        @Override public AbstractPredicate<Cursor> createFooterLoader() { return null; }
        @Override public AbstractPredicate<Cursor> createHeaderLoader() { return null; }
        @Override public AbstractPredicate<Cursor> createListLoader() { return null; }
        @Override public void populateMenu(Menu menu, Bundle details, MenuItemDetails.MenuItemFilter filter) {
            events.add("batch " + details.getLong("header_date") + " " + details.getInt("prior_start_position"));
        }
        @Override public MenuItemDetails.MenuItemFilter getPrimaryAction() { return null; }
        @Override public int getSectionIndex(StyledAppBarItem item, long timestamp) { return 0; }

        @Override public boolean select(Object item) { return events.add("select " + ((Cursor) item).getString(1)); }
        @Override public void deselect(Object item) { events.add("deselect " + ((Cursor) item).getString(1)); }
        @Override public void clearSelection() { events.add("clear"); }
        @Override public boolean onCreateSelectionMenu(Menu menu) { return true; }
        @Override public boolean onSelectionMenuItemClicked(MenuItem item) { return false; }
    }

    private Host activity;
    private BbListFragment fragment;

    private void layout() {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
    }

    private RecyclerView recycler() {
        return (RecyclerView) ((ViewGroup) fragment.getView().findViewById(R.id.list_view)).getChildAt(0);
    }

    private void touch(int row, long holdMillis) {
        BBListViewTest.touch(recycler(), row, holdMillis);
        layout();
    }

    @Test
    public void showsTheControllersRowsAndHandsItTapsAndSelection() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "subject", "state"});
        for (int i = 0; i < 20; i++) {
            cursor.addRow(new Object[]{100L + i, "Message " + i, i == 15 ? 0x81 : 0x01});
        }
        Bundle extras = new Bundle();
        extras.putStringArrayList("sect_titles", new ArrayList<>(List.of("20261216", "20261215")));
        extras.putIntegerArrayList("sect_counts", new ArrayList<>(List.of(10, 10)));
        cursor.setExtras(extras);

        activity = Robolectric.buildActivity(Host.class).setup().get();
        activity.controller = new Controller(activity, cursor);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        PIMToolbarCompat toolbar = new PIMToolbarCompat(activity, null);
        toolbar.setId(R.id.toolbar_holder);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
        FrameLayout container = new FrameLayout(activity);
        container.setId(7);
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1700));
        activity.setContentView(root);
        fragment = new BbListFragment();
        activity.getFragmentManager().beginTransaction().add(7, fragment).commitNow();
        layout();

        // Rows 0 and 11 are the date headers (shown as dates); the cursor's rows sit between them.
        assertEquals(22, recycler().getAdapter().getItemCount());
        assertEquals("Message 1", ((TextView) recycler().findViewHolderForAdapterPosition(2).itemView).getText().toString());
        assertTrue(((TextView) recycler().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.section_title))
                .getText().toString().contains("December 16"));
        assertEquals("init 7", activity.controller.events.get(0));

        // A tap on a row reaches the controller with that row; a tap on a header does not.
        activity.controller.events.clear();
        touch(2, 0);
        touch(0, 0);
        assertEquals(List.of("click Message 1"), activity.controller.events);

        // A long press starts the selection: the row goes to the selection, the bar shows the count.
        activity.controller.events.clear();
        touch(3, ViewConfiguration.getLongPressTimeout() + 100);
        touch(4, 0);
        assertTrue(fragment.isActionModeActive());
        assertTrue(fragment.hasSelectedItems());
        assertEquals(List.of("active true", "select Message 2", "select Message 3"), activity.controller.events);

        // A long press on a date header selects its day and the rows after it as one batch.
        fragment.finishSelection();
        ShadowLooper.idleMainLooper();
        activity.controller.events.clear();
        touch(11, ViewConfiguration.getLongPressTimeout() + 100);
        long endOfDay = new java.util.GregorianCalendar(2026, 11, 15, 23, 59, 59).getTimeInMillis();
        assertEquals(List.of("active true", "batch " + endOfDay + " 9"), activity.controller.events);

        // The UNREAD navigator brings the next unread row (state 0x80) into view.
        fragment.finishSelection();
        fragment.getRowHandler(CursorType.UNREAD).moveToNext();
        layout();
        assertTrue(recycler().findViewHolderForAdapterPosition(17) != null);
    }
}
