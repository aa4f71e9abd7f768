/*
 * Holds an account, one of its mime types and a menu item, and supplies the label, subtitle and
 * icon shown for them. Sorting goes through compareTo. The copy constructor lets HubAccounts
 * attach a contact-specific menu item to a copy while the shared entry stays unchanged.
 */
package com.garrobex.widget.smartintentchooser;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.garrobex.menu.MenuItemDetails;

// Pair a HubAccount and an Account mimetype
// The combination is what identifies the target suggestion
// for ordering purposes
//
// This is used for both the base account information and for
// creating enriched versions with a contact-specific menu item.
//
class HubAccountType implements Comparable<HubAccountType> {
    public HubAccount account;
    public String accountMimeType;
    /**
     * Must be non-null for getIcon, getLabel and getSubtitle, which use it unchecked; only
     * describeMenuItem handles null.
     */
    public MenuItemDetails menuItem;
    
    public HubAccountType(HubAccount account, String accountMimeType, MenuItemDetails menuItem) {
        this.account = account;
        this.accountMimeType = accountMimeType;
        this.menuItem = menuItem;
    }

    private String describeMenuItem() {
        if (menuItem == null) {
            return "null";
        } else {
            return " getShowAsAction=" + menuItem.getShowAsAction() +
                   " getIntent=" + menuItem.getIntent() +
                   " getNonLocalizedLabel=" + menuItem.getNonLocalizedLabel();
        }
    }

    @Override
    public int compareTo(HubAccountType x) {
        // Orders by numeric account type first, so every type 1 entry sorts before type 2 and so
        // on; ties fall to account id.
        int diff = account.getAccountType() - x.account.getAccountType();
        if (diff == 0) {
            // The long difference is reduced to its sign instead of being cast to int, which could
            // flip the sign for large ids; ids 5 and 9 give -1.
            long lDiff = account.id - x.account.id;
            if (lDiff < 0) {
                diff = -1;
            } else if (lDiff > 0) {
                diff = +1;
            } else {
                diff = 0;
            }
        }
        return diff;
    }

    public Drawable getIcon(Context context) {
        // The menu item's icon wins. Otherwise the drawable is loaded from the account's package,
        // and the result is null when the account has no icon id or no package.
        if (menuItem.getIconResource(context) != 0) {
            return menuItem.getIcon(context);
        } else {
            if (account.iconResId != 0 && account.packageName != null) {
                PackageManager packageManager = context.getPackageManager();

                return packageManager.getDrawable(account.packageName, account.iconResId, null);
            } else {
                return null;
            }
        }
    }

    public CharSequence getLabel(Context context) {
        return menuItem.getLabel(context);
    }

    public CharSequence getSubtitle(Context context) {
        return menuItem.getSecondaryLabel(context);
    }

    public String describe() {
        return ("HubAccountType: [" + account + "] " +
                accountMimeType + ", " +
                describeMenuItem());
    }

    @Override
    public String toString() {
        // This short form shows only the account id and mime type, while describe gives full
        // details.
        return ("HubAccountType: " + account.id + ", " +
                accountMimeType);
    }

    public HubAccountType(HubAccountType original) {
        this.account = original.account;
        this.accountMimeType = original.accountMimeType;
        this.menuItem = original.menuItem;
    }
};
