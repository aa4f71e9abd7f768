package com.garrobex.widget.listview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrobex.pim.appbar.PIMToolbarCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The main list: rows from a cursor, tap and long-press selection, the inline action mode. */
@RunWith(RobolectricTestRunner.class)
public class BBListViewTest {

    /** A plain adapter over a cursor of (_id, subject) rows. */
    static class CursorAdapter extends BBListView.SelectableAdapter<BBListView.ItemViewHolder> {
        final Cursor cursor;

        CursorAdapter(Cursor cursor) {
            this.cursor = cursor;
            setHasStableIds(true);
        }

        @Override
        public BBListView.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            return new BBListView.ItemViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(BBListView.ItemViewHolder holder, int position) {
            cursor.moveToPosition(position);
            ((TextView) holder.itemView).setText(cursor.getString(1));
        }

        @Override
        public int getItemCount() {
            return cursor.getCount();
        }

        @Override
        public long getItemId(int position) {
            cursor.moveToPosition(position);
            return cursor.getLong(0);
        }
    }

    private static MatrixCursor rows(int count) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "subject"});
        for (int i = 0; i < count; i++) {
            cursor.addRow(new Object[]{100L + i, "Message " + i});
        }
        return cursor;
    }

    private Activity activity;
    private BBListView list;
    private PIMToolbarCompat toolbar;

    private void host(int rows) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        toolbar = new PIMToolbarCompat(activity, null);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
        list = new BBListView(activity, Robolectric.buildAttributeSet().build());
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1000));
        activity.setContentView(root);
        list.setToolbar(toolbar);
        list.setAdapter(new CursorAdapter(rows(rows)));
        layout();
    }

    private void layout() {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
    }

    private RecyclerView recycler() {
        return (RecyclerView) list.getChildAt(0);
    }

    private void touch(int row, long holdMillis) {
        touch(recycler(), row, holdMillis);
        layout();
    }

    /** A finger held on a row for holdMillis, then lifted. */
    public static void touch(RecyclerView recycler, int row, long holdMillis) {
        View child = recycler.findViewHolderForAdapterPosition(row).itemView;
        float x = child.getX() + 10, y = child.getY() + 10;
        long down = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS);
        recycler.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tapChecksRowAndGesturesReachTheListener() {
        host(30);
        assertEquals(30, recycler().getAdapter().getItemCount());

        list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        touch(2, 0);
        assertEquals(2, list.getCheckedItemPosition());
        touch(4, 0);
        assertEquals(4, list.getCheckedItemPosition());
        assertArrayEquals(new long[]{104L}, list.getCheckedItemIds());

        // Without a choice mode, taps and long presses go to the item listener.
        list.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        List<String> gestures = new ArrayList<>();
        list.setItemGestureListener(new BBListView.ItemGestureListener() {
            @Override
            public boolean onItemTapped(int position, BBListView.ItemViewHolder holder) {
                gestures.add("tap " + position);
                return true;
            }

            @Override
            public boolean onItemLongPressed(int position, BBListView.ItemViewHolder holder) {
                gestures.add("long " + position);
                return true;
            }
        });
        touch(1, 0);
        touch(3, ViewConfiguration.getLongPressTimeout() + 100);
        assertEquals(List.of("tap 1", "long 3"), gestures);
        assertEquals(0, list.getCheckedItemCount());
    }

    @Test
    public void longPressStartsInlineActionModeOnTheToolbar() {
        host(30);
        assertEquals(30, recycler().getAdapter().getItemCount());

        List<Integer> changes = new ArrayList<>();
        list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        list.setMultiChoiceModeListener(new BBListView.MultiChoiceModeListener() {
            @Override
            public void onItemStateChanged(appbar.styled.StyledAppBarItem mode, int position, long id, boolean checked) {
                changes.add(checked ? position : -position);
            }

            @Override public void onUpdate(com.garrobex.ui.appbar.BarItem item) { }
            @Override public void onAttach(com.garrobex.ui.appbar.BarItem item) { }
            @Override public void onDetach(com.garrobex.ui.appbar.BarItem item) { }
            @Override public boolean onMenuItemClick(android.view.MenuItem item) { return false; }
        });

        // A long press starts the action mode on the toolbar and checks the row.
        touch(1, ViewConfiguration.getLongPressTimeout() + 100);
        assertTrue(toolbar.getChildCount() > 0);
        assertEquals(1, list.getCheckedItemCount());
        // Further taps add to the selection.
        touch(3, 0);
        assertArrayEquals(new long[]{101L, 103L}, sorted(list.getCheckedItemIds()));
        assertEquals(List.of(1, 3), changes);

        // Unchecking the last row ends the action mode; plain taps then check nothing.
        touch(1, 0);
        touch(3, 0);
        assertEquals(0, list.getCheckedItemCount());
        touch(2, 0);
        assertEquals(0, list.getCheckedItemCount());
    }

    @Test
    public void stickyHeaderShowsTheSectionOfTheTopRow() {
        MatrixCursor cursor = rows(30);
        android.os.Bundle extras = new android.os.Bundle();
        extras.putStringArrayList("sect_titles", new ArrayList<>(List.of("First", "Second", "Third")));
        extras.putIntegerArrayList("sect_counts", new ArrayList<>(List.of(10, 10, 10)));
        cursor.setExtras(extras);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new BBListView(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(list, new ViewGroup.LayoutParams(1080, 1000));
        list.setAdapter(new com.garrobex.common.ui.list.SectionedListAdapter(activity,
                com.garrobex.hub.R.layout.list_section_header, new com.garrobex.common.ui.list.SectionedListAdapterTest.Rows(activity, cursor)) {
            @Override
            protected String formatSectionTitle(String title) {
                return title;
            }
        });
        layout();

        // Position 15 is the fourth row of the second section (headers at 0, 11 and 22).
        ((LinearLayoutManager) recycler().getLayoutManager()).scrollToPositionWithOffset(15, 0);
        layout();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(1080, 1000,
                android.graphics.Bitmap.Config.ARGB_8888);
        recycler().draw(new android.graphics.Canvas(bitmap));

        StickyHeaderDecoration sticky = null;
        for (int i = 0; i < recycler().getItemDecorationCount(); i++) {
            if (recycler().getItemDecorationAt(i) instanceof StickyHeaderDecoration) {
                sticky = (StickyHeaderDecoration) recycler().getItemDecorationAt(i);
            }
        }
        assertNotNull(sticky);
        TextView title = sticky.getHeaderView().findViewById(com.garrobex.hub.R.id.section_title);
        assertEquals("Second", title.getText().toString());
    }

    @Test
    public void pageAndEndKeysMoveThroughTheList() {
        host(100);
        LinearLayoutManager lm = (LinearLayoutManager) recycler().getLayoutManager();
        list.dispatchKeyShortcutEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MOVE_END, 0, KeyEvent.META_CTRL_ON));
        layout();
        assertEquals(99, lm.findLastVisibleItemPosition());
        list.dispatchKeyShortcutEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MOVE_HOME, 0, KeyEvent.META_CTRL_ON));
        layout();
        assertEquals(0, lm.findFirstVisibleItemPosition());
    }

    @Test
    public void pinchingApartStillGrowsAfterASidewaysPinch() {
        host(30);
        List<String> events = new ArrayList<>();
        ((CursorAdapter) recycler().getAdapter()).setScaleListener(new BBListView.SelectableAdapter.ThresholdScaleListener() {
            @Override
            public void onScaleShrink() {
                events.add("shrink");
            }

            @Override
            public void onScaleGrow() {
                events.add("grow");
            }
        });
        // Two fingers at one height spread sideways, then two fingers spread up and down.
        pinch(300, 500, 700, 500, 100, 500, 900, 500);
        pinch(500, 300, 500, 700, 500, 150, 500, 850);
        assertTrue(events.toString(), events.contains("grow"));
    }

    /** Two fingers down at (x0, y0) and (x1, y1), moved in ten steps to (toX0, toY0) and (toX1, toY1), lifted. */
    private void pinch(float x0, float y0, float x1, float y1, float toX0, float toY0, float toX1, float toY1) {
        long t = SystemClock.uptimeMillis();
        recycler().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 0; i <= 11; i++) {
            float f = Math.min(i, 10) / 10f;
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : i == 11 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            for (int p = 0; p < 2; p++) {
                props[p].id = p;
                props[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
            }
            coords[0].x = x0 + (toX0 - x0) * f;
            coords[0].y = y0 + (toY0 - y0) * f;
            coords[1].x = x1 + (toX1 - x1) * f;
            coords[1].y = y1 + (toY1 - y1) * f;
            recycler().dispatchTouchEvent(MotionEvent.obtain(t, t + 10 + i * 20, action, 2, props, coords, 0, 0, 1, 1,
                    0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
        recycler().dispatchTouchEvent(MotionEvent.obtain(t, t + 260, MotionEvent.ACTION_UP, toX0, toY0, 0));
        ShadowLooper.idleMainLooper();
    }

    private static long[] sorted(long[] ids) {
        java.util.Arrays.sort(ids);
        return ids;
    }
}
