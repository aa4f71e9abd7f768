package com.garrobex.hub.perspective;

import android.content.Context;
import android.content.Intent;
import android.util.SparseBooleanArray;

import com.garrobex.hub.folders.FolderActivity;
import com.garrobex.hub.settings.SettingsPreferences;
import com.google.common.collect.ImmutableList;

import app.account.Account2;
import app.account.AccountCollection;
import app.folders.query.FolderSource;

/**
 * The perspective of one account: its items and its folders.
 */
public class AccountPerspective extends AbstractPerspective {
    private final Account2 account;
    private final SettingsPreferences preferences;

    public AccountPerspective(long perspectiveId, String title, String packageName, int groupId,
            int iconResId, AccountCollection dataSource, FolderSource folderSource,
            SparseBooleanArray filters, SearchTerm searchTerm, Account2 account,
            SettingsPreferences preferences) {
        super(perspectiveId, title, packageName, groupId, iconResId, dataSource, folderSource,
                filters, searchTerm);
        this.account = account;
        this.preferences = preferences;
    }

    public Account2 getAccount() {
        return account;
    }

    public long getAccountId() {
        return account.getRecordId();
    }

    /**
     * Hidden when the user chose not to show the account separately.
     */
    @Override
    public boolean isDisabledBy(SettingsPreferences settings) {
        return !settings.isAccountShowSeparate(getAccountId());
    }

    @Override
    public boolean hasItem(long linkId) {
        return linkId == getAccountId();
    }

    @Override
    public PerspectiveMemento getMemento() {
        return null;
    }

    @Override
    public ImmutableList<Long> getAccountIds() {
        return ImmutableList.of(getAccountId());
    }

    @Override
    public boolean isDefault() {
        return true;
    }

    @Override
    public boolean isCombined() {
        return false;
    }

    @Override
    public Intent createOpenIntent(Context context) {
        Intent openIntent = new Intent(context, FolderActivity.class);
        openIntent.putExtra("perspective_id", perspectiveId);
        return openIntent;
    }

    /**
     * Accounts have no perspective settings of their own.
     */
    @Override
    public Intent createSettingsIntent(Context context) {
        return null;
    }
}
