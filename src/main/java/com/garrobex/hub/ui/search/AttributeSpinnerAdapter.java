/*
 * Offers state attributes in a multi-select spinner and mirrors their checks to and from a shared
 * FlagSet. attachFilter clears the entries and lets the FlagSet call back into this adapter; each
 * callback adds an entry whose ID is a flag number and whose check is that flag's current state.
 * applySelection writes the checked IDs back as flags, and syncChecked re-reads them.
 */
package com.garrobex.hub.ui.search;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrobex.hub.R;

import java.util.List;

import app.hubitem.FlagSet;

/**
 * Models the attributes pulldown on the custom search spinners menu.  Adds
 * the entries to the spinner and maps the checks back to match the state
 * of the spinner.
 */
public class AttributeSpinnerAdapter extends MultiSelectAdapter<Integer> implements FlagSet.FlagCallback {
    private FlagSet stateFilter;
    private Context context;
    private ImageView icon;

    public AttributeSpinnerAdapter(Context context, FlagSet stateFilter) {
        super(context.getString(R.string.title_attribute_dialog));
        this.context = context;
        icon = new ImageView(context);
        icon.setImageResource(R.drawable.action_ic_filter_24dp);
        this.stateFilter = stateFilter;
        // The entries exist only after this dispatch, so the adapter is populated as soon as it is
        // built.
        attachFilter();
    }

    @Override
    public void onArchived(boolean isSet) {
        // Item ID 1 is also the flag number that applySelection and syncChecked use for this
        // entry.
        addItem(1, context.getString(R.string.filter_attribute_unread), isSet);
    }

    @Override
    public void onFlagged(boolean isSet) {
        addItem(2, context.getString(R.string.filter_attributes_flagged), isSet);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return icon;
    }

    @Override
    public void onRead(boolean isSet) {
        addItem(3, context.getString(R.string.filter_attributes_attachment), isSet);
    }

    @Override
    public void onSnoozed(boolean isSet) {
        addItem(4, context.getString(R.string.filter_attribute_highimportance), isSet);
    }

    @Override
    protected void applySelection(List<Integer> checkedAttributes) {
        stateFilter.clear();
        stateFilter.addFlags(checkedAttributes);
    }

    public void attachFilter() {
        clearItems();
        stateFilter.dispatchTo(this);
    }

    @Override
    public void syncChecked() {
        SparseBooleanArray stateFlags = stateFilter.getFlags();
        for (int i = 0; i < items.size(); i++) {
            // A flag number absent from the SparseBooleanArray reads as false, so an unset flag
            // clears its entry.
            if (stateFlags.get(items.get(i))) {
                setChecked(i, true);
            } else {
                setChecked(i, false);
            }
        }
    }
}
