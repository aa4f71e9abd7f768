package com.garrobex.emailviews.ui.compose.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.garrobex.emailviews.ui.compose.ComposeAccountValue;
import com.garrobex.message.service.MessageValue;

import adapters.FromAddressAdapter;

/**
 * The account a message is sent from; picking another account tells the {@link ContactEntry}.
 */
public abstract class FromAddressSpinner extends Spinner implements AdapterView.OnItemSelectedListener {

    /**
     * Told of the account the user picks.
     */
    public interface ContactEntry {
        void onAccountChanged(ComposeAccountValue account);

        void onRecipientChanged(String displayName, String address);
    }

    private final FromAddressAdapter adapter;
    private ContactEntry listener;
    private ComposeAccountValue currentAccount;

    public FromAddressSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = getFromAddressSpinnerAdapter();
        setAdapter(adapter);
        setOnItemSelectedListener(this);
    }

    protected abstract FromAddressAdapter getFromAddressSpinnerAdapter();

    public void setOnAccountChangedListener(ContactEntry listener) {
        this.listener = listener;
    }

    /**
     * Lists the accounts and selects the current one.
     */
    public void populate(int screenType, ComposeAccountValue current, ComposeAccountValue[] accounts, MessageValue message) {
        adapter.clear();
        if (accounts != null) {
            for (ComposeAccountValue account : accounts) {
                adapter.add(account);
            }
        }
        setCurrentAccount(current);
    }

    public void setCurrentAccount(ComposeAccountValue account) {
        currentAccount = account;
        for (int i = 0; account != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i).id == account.id) {
                setSelection(i, false);
                return;
            }
        }
    }

    public ComposeAccountValue getCurrentAccount() {
        return currentAccount;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ComposeAccountValue account = adapter.getItem(position);
        if (currentAccount != null && account.id == currentAccount.id) {
            return;
        }
        currentAccount = account;
        if (listener != null) {
            listener.onAccountChanged(account);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
