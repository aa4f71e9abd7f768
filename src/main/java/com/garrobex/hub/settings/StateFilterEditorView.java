/*
 * A list of one-line checkbox rows for a state filter editor. addRow inflates each row, tags both
 * the row and its checkbox with the row id, and keeps the row in rowViews. User clicks reach
 * StateFilterPresenter.onFilterChanged with that id, while setRowChecked changes a box without
 * notifying the presenter.
 */
package com.garrobex.hub.settings;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.hub.R;

public class StateFilterEditorView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    private StateFilterPresenter presenter;
    /**
     * Row views by row id, so setRowChecked can find a row again. The initial capacity of 4 only
     * sizes the array.
     */
    private SparseArray<View> rowViews = new SparseArray<>(4);
    private LayoutInflater inflater;

    public StateFilterEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private View createRow(Object id, String name, boolean isChecked, boolean isDividerNeeded) {
        // Inflated without a parent, so the XML root's layout parameters are not applied, and
        // addView later uses default parameters.
        View row = inflater.inflate(R.layout.settings_list_item_one_line, null);

        row.setTag(id);
        final TextView title = row.findViewById(R.id.title);

        if (title != null && !TextUtils.isEmpty(name)) {
            title.setText(name);
            title.setVisibility(View.VISIBLE);
        }

        final CheckBox checkbox = row.findViewById(R.id.checkbox);

        if (checkbox != null) {
            // The listener is detached while the initial state is set, so building a row never
            // reports a change to the presenter.
            checkbox.setOnCheckedChangeListener(null);
            checkbox.setTag(id);
            checkbox.setChecked(isChecked);
            checkbox.setOnCheckedChangeListener(this);
        }

        // The layout must contain R.id.divider, since rows that need no divider look it up to hide
        // it.
        if (!isDividerNeeded) {
            row.findViewById(R.id.divider).setVisibility(View.GONE);
        }

        return row;
    }

    public void addRow(int rowId, int stringId, boolean isDividerNeeded) {
        final String title = getContext().getString(stringId);
        final View row = createRow(rowId, title, false, isDividerNeeded);
        rowViews.append(rowId, row);
        addView(row);
    }

    public void setRowChecked(int rowId, boolean isChecked) {
        final View row = rowViews.get(rowId);

        if (row != null) {
            final CheckBox checkBox = row.findViewById(R.id.checkbox);

            if (checkBox != null) {
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(isChecked);
                checkBox.setOnCheckedChangeListener(this);
            }
        }
    }

    /**
     * setPresenter must be called before the user can toggle a box. The tag is the boxed Integer
     * row id given to addRow.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        Object rowId = compoundButton.getTag();
        presenter.onFilterChanged(rowId, checked);
    }

    public void setPresenter(StateFilterPresenter presenter) {
        this.presenter = presenter;
    }
}
