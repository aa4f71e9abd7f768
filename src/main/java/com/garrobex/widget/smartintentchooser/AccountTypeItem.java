/*
 * Adapts a HubAccountType to the LauncherItem interface for the chooser grid. Title, subtitle and
 * image come from the account type and its menu item, and the intent comes from the menu item. The
 * profile value, keypad label and color come from the underlying HubAccount.
 */
package com.garrobex.widget.smartintentchooser;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import app.launcher.LauncherItem;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.profile.ProfileValue;

// Account Type wrapper for the launcher
class AccountTypeItem implements LauncherItem {
    private HubAccountType accountType;
    private HubAccount account;
    private MenuItemDetails menuItem;

    public AccountTypeItem(HubAccountType accountType) {
        this.accountType = accountType;
        // Account and menu item are read once here, so later reassignment of the account type's
        // fields does not reach this item.
        account = accountType.account;
        menuItem = accountType.menuItem;
    }

    @Override
    public String getPackageName() {
        // Returns the keypad label character that HubAccounts assigned, which is empty for
        // accounts outside types 1 to 3.
        return account.label;
    }
    
    @Override
    public CharSequence getTitle(Context context) {
        return accountType.getLabel(context);
    }

    @Override
    public CharSequence getDescription(Context context) {
        return accountType.getSubtitle(context);
    }

    @Override
    public ProfileValue getProfileValue() {
        return account.profileValue;
    }
    
    @Override
    public Drawable getIcon(Context context) {
        return null;
    }

    @Override
    public int getBadgeCount(Context context) {
        // Gives the value of AccountColors.colorForAccount for the account name, which the adapter
        // uses as the tile background.
        return AccountColors.colorForAccount(context, account.name);
    }

    @Override
    public Intent getIntent() {
        return menuItem.getIntent();
    }

    @Override
    public Drawable getIconForState(Context context, boolean pressed) {
        return accountType.getIcon(context);
    }

    @Override
    public void launch(Context context, Intent intent) {
    }
}
