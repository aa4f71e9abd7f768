package com.garrobex.common.ui.tree;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A folder tree in a TreeViewList: the indicator expands and collapses a node. */
@RunWith(RobolectricTestRunner.class)
public class TreeViewAdapterTest {

    static class NameAdapter extends TreeViewAdapter<String> {
        NameAdapter(Context context, TreeManager<String> manager) {
            super(context, manager);
        }

        @Override
        public View createContentView(Context context, TreeNodeInfo<String> nodeInfo, ViewGroup parent) {
            return new TextView(context);
        }

        @Override
        public void bindNodeView(int position, View outerView, View contentView, Context context,
                                 TreeNodeInfo<String> nodeInfo) {
            ((TextView) contentView).setText(nodeInfo.getId());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    @Test
    public void indicatorExpandsAndCollapsesAFolder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InMemoryTreeStateManager<String> tree = new InMemoryTreeStateManager<>();
        tree.addNode("Inbox", null, null);
        tree.addNode("Work", "Inbox", null);
        tree.addNode("Home", "Inbox", "Work");
        TreeViewList list = new TreeViewList(activity);
        NameAdapter adapter = new NameAdapter(activity, tree);
        list.setAdapter(adapter);
        activity.setContentView(list);
        ShadowLooper.idleMainLooper();

        assertEquals(1, list.getAdapter().getCount());
        View row = adapter.getView(0, null, list);
        View indicator = row.findViewById(adapter.getConfig().getIndicatorId());
        assertEquals(View.VISIBLE, indicator.getVisibility());
        indicator.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Home", adapter.getNodeIdAt(1));

        // The expanded tree survives a saved instance state (parcelled like a real one).
        android.os.Bundle state = new android.os.Bundle();
        adapter.saveState(state);
        android.os.Parcel parcel = android.os.Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        android.os.Bundle restored = parcel.readBundle(InMemoryTreeStateManager.class.getClassLoader());
        parcel.recycle();
        NameAdapter recreated = new NameAdapter(activity, new InMemoryTreeStateManager<>());
        recreated.restoreState(restored);
        assertEquals(3, recreated.getCount());
        assertEquals("Work", recreated.getNodeIdAt(2));

        adapter.getView(0, row, list).findViewById(adapter.getConfig().getIndicatorId()).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getCount());
    }
}
