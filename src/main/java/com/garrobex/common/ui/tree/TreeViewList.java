package com.garrobex.common.ui.tree;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List view showing a tree. Its configuration is set up by the screen that creates the list and
 * handed to the tree adapter it is given.
 */
public class TreeViewList extends ListView {

    private final TreeViewConfig config;

    public TreeViewList(Context context) {
        this(context, null);
    }

    public TreeViewList(Context context, AttributeSet attrs) {
        super(context, attrs);
        config = new TreeViewConfig(this, null);
    }

    public TreeViewConfig getConfig() {
        return config;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter instanceof TreeViewAdapter) {
            ((TreeViewAdapter<?>) adapter).setConfig(config);
        }
        super.setAdapter(adapter);
    }
}
