/*
 * Fills a multi-select spinner with accounts and keeps each entry's check in step with a shared
 * LongIdList of account IDs. addAccounts builds the entries, applySelection writes the checked IDs
 * back into the list, and syncChecked re-reads the list to set every check.
 */
package com.garrobex.hub.ui.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrobex.hub.R;

import java.util.Collections;
import java.util.List;

import app.account.Account2;
import app.account2.AccountRecord;
import app.hubitem.LongIdList;
import app.util.Predicate;

/**
 * Adds the list of accounts to the search spinner. Checks the ones
 * that have been selected by the user.
 */
public class AccountSpinnerAdapter extends MultiSelectAdapter<Long> {
    /**
     * Starts empty; setAccountFilter swaps in a list owned by the caller, so the edits
     * applySelection makes are seen by that caller too.
     */
    private LongIdList accountFilter = new LongIdList("account_id", Collections.<Long>emptyList());
    private ImageView icon;

    public AccountSpinnerAdapter(Context context) {
        super(context.getString(R.string.title_account_dialog));
        icon = new ImageView(context);
        icon.setImageResource(R.drawable.action_ic_account_24dp);
    }
    @Override
    public int getCount() {
        int count = super.getCount();
        // Reports at least one row even with no accounts, so the spinner still has a position at
        // which to draw the icon: zero items gives 1, three items gives 3.
        return count <= 0 ? 1 : count;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The same icon view is returned for every position, and any view offered for reuse is
        // ignored.
        return icon;
    }

    @Override
    protected void applySelection(List<Long> ids) {
        accountFilter.clear();
        accountFilter.addIds(ids);
    }

    public void addAccounts(List<Account2> accounts) {
        clearItems();
        for (AccountRecord account : accounts) {
            // Only accounts that pass the list's own predicate are offered, and each one starts
            // checked when its ID is already in the list.
            if (((Predicate) accountFilter.factory).test(account)) {
                String name = account.getDisplayName();
                long id = account.getRecordId();
                boolean isChecked = accountFilter.containsId(id);
                addItem(id, name, isChecked);
            }
        }
    }

    @Override
    public void syncChecked() {
        List<Long> accountIds = accountFilter.getIds();
        int i = 0;
        while (i < items.size()) {
            if (accountIds.contains(items.get(i))) {
                setChecked(i, true);
            } else {
                setChecked(i, false);
            }
            i++;
        }
    }

    public void setAccountFilter(LongIdList accountFilter) {
        this.accountFilter = accountFilter;
    }
}
