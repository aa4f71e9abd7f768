package com.garrobex.common.ui.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garrobex.hub.R;
import com.garrobex.widget.listview.BBListView;

import java.util.ArrayList;
import java.util.Arrays;

import app.adapter.BaseCursorAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A sectioned list: cursor rows under section headers, in a BBListView. */
@RunWith(RobolectricTestRunner.class)
public class SectionedListAdapterTest {

    /** Cursor rows of text, 100 px high; the other list tests use them too. */
    public static class Rows extends BaseCursorAdapter {
        public Rows(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        @Override
        public void bindViewHolder(BBListView.ItemViewHolder holder, Cursor cursor) {
            ((TextView) holder.itemView).setText(cursor.getString(1));
        }

        @Override
        public void bindViewHolderWithState(BBListView.ItemViewHolder holder, Cursor cursor,
                boolean first, boolean last) {
            bindViewHolder(holder, cursor);
        }

        @Override
        public BBListView.ItemViewHolder createViewHolder(Cursor cursor, ViewGroup parent,
                boolean first, boolean last) {
            TextView row = new TextView(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            return new BBListView.ItemViewHolder(row) { };
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return null;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        }
    }

    private static MotionEvent twoFingers(long down, long time, int action, float y0, float y1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 500;
            coords[i].y = i == 0 ? y0 : y1;
        }
        return MotionEvent.obtain(down, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void pinchingApartAndTogetherReachesTheStateListener() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "subject"});
        for (int i = 0; i < 20; i++) {
            cursor.addRow(new Object[]{10L + i, "Message " + i});
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SectionedListAdapter adapter = new SectionedListAdapter(activity, R.layout.list_section_header,
                new Rows(activity, cursor));
        java.util.List<String> events = new ArrayList<>();
        adapter.setStateListener(new ItemListAdapter.AdapterStateListener() {
            @Override
            public void onAdapterChanged() {
                events.add("grow");
            }

            @Override
            public void onAdapterRefreshed() {
                events.add("shrink");
            }
        });
        BBListView list = new BBListView(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(list, new ViewGroup.LayoutParams(1080, 1920));
        list.setAdapter(adapter);
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
        RecyclerView recycler = (RecyclerView) list.getChildAt(0);

        pinch(recycler, 600, 900, 400, 1100);
        int grown = events.size();
        pinch(recycler, 400, 1100, 600, 900);
        // Spreading the fingers grows once per 10 % of span, pinching them shrinks the same way.
        assertTrue(grown > 0);
        assertEquals(java.util.Collections.nCopies(grown, "grow"), events.subList(0, grown));
        assertEquals(java.util.Collections.nCopies(events.size() - grown, "shrink"),
                events.subList(grown, events.size()));
        assertTrue(events.size() > grown);
    }

    private static void pinch(RecyclerView recycler, float fromTop, float fromBottom, float toTop, float toBottom) {
        long t = android.os.SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, fromTop, 0));
        recycler.dispatchTouchEvent(twoFingers(t, t + 10,
                MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fromTop, fromBottom));
        for (int i = 1; i <= 10; i++) {
            float top = fromTop + (toTop - fromTop) * i / 10f;
            float bottom = fromBottom + (toBottom - fromBottom) * i / 10f;
            recycler.dispatchTouchEvent(twoFingers(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, top, bottom));
        }
        recycler.dispatchTouchEvent(twoFingers(t, t + 300,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), toTop, toBottom));
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + 310, MotionEvent.ACTION_UP, 500, toTop, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rowsAreShownUnderTheirSectionHeaders() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "subject"});
        for (int i = 0; i < 5; i++) {
            cursor.addRow(new Object[]{10L + i, "Message " + i});
        }
        Bundle extras = new Bundle();
        extras.putStringArrayList("sect_titles", new ArrayList<>(Arrays.asList("Today", "Yesterday")));
        extras.putIntegerArrayList("sect_counts", new ArrayList<>(Arrays.asList(3, 2)));
        cursor.setExtras(extras);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SectionedListAdapter adapter = new SectionedListAdapter(activity, R.layout.list_section_header,
                new Rows(activity, cursor)) {
            @Override
            protected String formatSectionTitle(String title) {
                return title.toUpperCase();
            }
        };
        BBListView list = new BBListView(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(list, new ViewGroup.LayoutParams(1080, 1920));
        list.setAdapter(adapter);
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();

        // Two headers plus five rows: TODAY, 0, 1, 2, YESTERDAY, 3, 4.
        assertEquals(7, adapter.getItemCount());
        RecyclerView recycler = (RecyclerView) list.getChildAt(0);
        assertEquals("TODAY", text(recycler, 0));
        assertEquals("Message 2", text(recycler, 3));
        assertEquals("YESTERDAY", text(recycler, 4));
        assertEquals("Message 3", text(recycler, 5));

        assertTrue(adapter.isSectionHeader(adapter.getItemViewType(4)));
        assertEquals(4, adapter.findPreviousPinned(6));
        assertTrue(adapter.isSectionHeader(adapter.getItemViewType(0)));
        assertFalse(adapter.isSectionHeader(adapter.getItemViewType(3)));
        assertEquals(13L, adapter.getItemId(5));
    }

    private static String text(RecyclerView recycler, int position) {
        View row = recycler.findViewHolderForAdapterPosition(position).itemView;
        TextView title = row.findViewById(R.id.section_title);
        return (title != null ? title : (TextView) row).getText().toString();
    }
}
