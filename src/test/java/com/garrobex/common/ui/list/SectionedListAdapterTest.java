package com.garrobex.common.ui.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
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

    static class Rows extends BaseCursorAdapter {
        Rows(Context context, Cursor cursor) {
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
