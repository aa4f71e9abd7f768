package com.garrobex.hub.settings.AccountsRearrange;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garrobex.hub.R;
import com.garrobex.profile.ProfileManager;

import java.util.ArrayList;

import accounts.rearrange.AccountsRearrangeAdapter;
import app.account.Account2;
import app.bootstrap.AccountGroupSorter;
import provider.AccountContract;
import provider.AccountUris;

/**
 * Settings > Accounts > rearrange: the accounts in their hub order; a row dragged by its handle
 * changes places with the rows it passes, and the order is saved as the custom account order
 * when the screen is left.
 */
public class AccountsRearrangeListActivity extends Activity implements View.OnTouchListener {
    private AccountsRearrangeAdapter adapter;
    private ArrayList<Account2> accounts;
    private ListView list;
    private int dragPosition = AdapterView.INVALID_POSITION;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accounts_rearrange_list);
        setTitle(R.string.accounts_rearrange_title);

        AccountGroupSorter.initialize(this);
        accounts = new ArrayList<>();
        try (Cursor cursor = ProfileManager.queryProfile(this, ProfileManager.getCurrentProfile(this),
                AccountUris.withAccountAuthority(AccountContract.AccountColumns.URI_PATH),
                AccountContract.AccountColumns.PROJECTION, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                accounts.add(Account2.CONVERTER.convert(cursor));
            }
        }
        accounts = AccountGroupSorter.sortItems(accounts);

        adapter = new AccountsRearrangeAdapter(this, accounts);
        list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        final int position = list.pointToPosition((int) event.getX(), (int) event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on a row's drag handle starts a drag.
                final View row = position == AdapterView.INVALID_POSITION ? null
                        : list.getChildAt(position - list.getFirstVisiblePosition());
                final View handle = row == null ? null : row.findViewById(R.id.drag_handle);
                if (handle == null || event.getX() < row.getLeft() + handle.getLeft()) {
                    return false;
                }
                dragPosition = position;
                adapter.setSelectedPosition(dragPosition);
                adapter.notifyDataSetChanged();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragPosition == AdapterView.INVALID_POSITION) {
                    return false;
                }
                if (position != AdapterView.INVALID_POSITION && position != dragPosition) {
                    adapter.swapItems(dragPosition, position);
                    dragPosition = position;
                    adapter.setSelectedPosition(dragPosition);
                    adapter.notifyDataSetChanged();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragPosition == AdapterView.INVALID_POSITION) {
                    return false;
                }
                dragPosition = AdapterView.INVALID_POSITION;
                adapter.clearSelection();
                adapter.notifyDataSetChanged();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A copy: the sorter reorders the list it is given while comparing with the group order.
        AccountGroupSorter.saveCustomOrder(this, new ArrayList<>(accounts));
    }
}
