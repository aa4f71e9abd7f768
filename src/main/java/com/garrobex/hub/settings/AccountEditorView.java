/*
 * Appends one row per showAccount call to this layout, each showing an account's title, summary,
 * colour strip and checkbox. The row and its checkbox are both tagged with the account's record
 * ID. Tapping a row toggles its checkbox, and every checkbox change is sent with that ID to the
 * presenter. setPresenter must therefore be called before the user can interact with the rows.
 */
package com.garrobex.hub.settings;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.account.Account2;
import com.garrobex.hub.R;

public class AccountEditorView extends LinearLayout implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    public AccountEditorView(Context c, AttributeSet attrs) {
        super(c, attrs);
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void showAccount(Account2 account, boolean checked, boolean removeDivider) {
        final Long id = account.getRecordId();
        final String title = account.getDisplayName();
        final String summary = account.getName();
        final int colour = account.getColor();
        final View entry;

        // A single-line layout is used when there is nothing distinct to show as a summary. For
        // example, a display name of "Work" with a name of "Work" gets one line.
        if (summary == null || TextUtils.equals(summary, title)) {
            entry = inflater.inflate(R.layout.settings_list_item_one_line, null);
        } else {
            entry = inflater.inflate(R.layout.settings_list_item, null);
        }
        entry.setTag(id);
        entry.setOnClickListener(this);


        TextView primary = entry.findViewById(R.id.title);
        if (primary != null) {
            if (!TextUtils.isEmpty(title)) {
                primary.setText(title);
                primary.setVisibility(View.VISIBLE);
            } else {
                primary.setVisibility(View.GONE);
            }
        }

        TextView secondary = entry.findViewById(R.id.summary);
        if (secondary != null) {
            if (!TextUtils.isEmpty(summary)) {
                secondary.setText(summary);
                secondary.setVisibility(View.VISIBLE);
            } else {
                secondary.setVisibility(View.GONE);
            }
        }

        CheckBox box = entry.findViewById(R.id.checkbox);
        if (box != null) {
            // Detaching the listener while setting the initial state keeps that state from being
            // reported to the presenter as a user change.
            box.setOnCheckedChangeListener(null);
            box.setTag(id);
            box.setChecked(checked);
            box.setOnCheckedChangeListener(this);
        }

        View colourStrip = entry.findViewById(R.id.color_strip);
        // A colour of -1 is treated as no colour, so the strip keeps the layout's own background.
        if (colourStrip != null && colour != -1) {
            colourStrip.setBackgroundColor(colour);
        }

        if (removeDivider) {
            entry.findViewById(R.id.divider).setVisibility(GONE);
        }

        addView(entry);
    }

    public void clear() {
        // Removes every row without requesting a new layout pass.
        removeAllViewsInLayout();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // The tag is the Long record ID set in showAccount.
        Object id = compoundButton.getTag();
        presenter.onAccountChecked(id, checked);
    }

    @Override
    public void onClick(View v) {
        final CheckBox checkBox = v.findViewById(R.id.checkbox);
        // Toggling fires onCheckedChanged, so a tap on a row reaches the presenter by the same
        // path as a tap on the checkbox.
        checkBox.setChecked(!checkBox.isChecked());
    }

    public void setPresenter(AccountEditorPresenter presenter) {
        this.presenter = presenter;
    }

    private LayoutInflater inflater;
    private AccountEditorPresenter presenter;
}
