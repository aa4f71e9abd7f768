/*
 * Decorates the views of a wrapped adapter: while the flag is on, each view that is a
 * SoftFocusItemView has soft focus set at position 0 and cleared everywhere else, and views of
 * other types pass through unchanged.
 */
package com.garrobex.widget.tags;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.garrobex.widget.WrappedAdapter;

/**
 * Wrapping adapter that, when enabled, gives the item at position 0
 * soft focus and clears it on all other items.
 */
public class SoftFocusAdapter extends WrappedAdapter {

    private boolean softFocusEnabled = false;

    public SoftFocusAdapter() {
        super();
    }

    public boolean getSoftFocusEnabled() {
        return softFocusEnabled;
    }

    public void setSoftFocusEnabled(boolean enabled) {
        softFocusEnabled = enabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = super.getView(position, convertView, parent);
        // While the flag is off, views are returned as they are, so a recycled view keeps whatever
        // soft focus it last had.
        if (softFocusEnabled && itemView instanceof SoftFocusItemView) {
            ((SoftFocusItemView)itemView).setSoftFocus(position == 0);
        }
        return itemView;
    }

    public int getLeadingCount() {
        return 0;
    }

    public SoftFocusAdapter(Adapter adapter) {
        super(adapter);
    }
}
