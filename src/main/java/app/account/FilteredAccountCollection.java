/*
 * Accepts only accounts whose record id the settings mark to be shown in the hub. The accounts
 * passed to the constructor are stored without this check; only addAccount applies it.
 */
package app.account;

import com.garrobex.hub.settings.SettingsPreferences;

import java.util.Collection;

public class FilteredAccountCollection extends AccountCollection {

    private SettingsPreferences settings;

    public FilteredAccountCollection(Collection<Account2> accounts, SettingsPreferences settings) {
        super(accounts);
        this.settings = settings;
    }

    @Override
    public boolean acceptsAccount(final Account2 account) {
        return settings.isAccountShowInHub(account.getRecordId());
    }


}
