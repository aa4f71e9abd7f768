package com.garrobex.menu;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

/**
 * This class handles a profile menu item expand and handle its pre- and post- launch
 * functionality.
 */
class ProfileMenuItemHandler
        implements MenuItem.OnMenuItemClickListener, View.OnClickListener {
    /**
     * Holds what is needed to launch one menu item: where to launch it, whether as a service or an
     * activity, and in which profile. The interceptor gets first chance at every click.
     */
    private Context context;
    private MenuItem.OnMenuItemClickListener listener;
    private boolean asService;
    private ProfileValue profile;
    private MenuItemDetails itemDetails;
    private MenuItemDetails.MenuItemFilter interceptor;

    /**
     * Constructor for the Profile Menu Item Handler.
     * @param context Context from the calling package to launch the intents from.
     * @param asService Whether the intents will be executed as service.
     * @param interceptor A callback that is invoked before the menu item is launched to allow
     *                    the current process to handle the event internally.
     * @param profileValue The profile to launch the menu item in.
     * @param itemDetails Static details for the menu item.
     */
    ProfileMenuItemHandler(Context context,
                           boolean asService,
                           MenuItemDetails.MenuItemFilter interceptor,
                           ProfileValue profileValue,
                           MenuItemDetails itemDetails) {
        this.context = context;
        this.asService = asService;
        this.itemDetails = itemDetails;
        // Starts null. onMenuItemClick forwards to it only after a launch has succeeded.
        this.listener = null;
        this.profile = profileValue;
        this.interceptor = interceptor;
    }

    /**
     * Launches the Intent.
     *
     * @param intent The Intent to launch
     * @return True if the Intent was launched, false if it was null
     */
    @Deprecated
    private boolean launchIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        // asService chooses startService over startActivity. With no profile, the intent goes
        // through the caller's own context. Otherwise ProfileManager launches it in that profile.
        if (asService) {
            if (null == this.profile) {
                context.startService(intent);
            } else {
                ProfileManager.startService(context, profile, intent);
            }
        } else {
            if (null == this.profile) {
                context.startActivity(intent);
            } else {
                ProfileManager.startActivity(context, profile, intent);
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Defer to the Filter if appropriate
        if ((null != this.interceptor)
                && (this.interceptor.matches(itemDetails))) {
            return;
        }
        itemDetails.launchItem(context);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean result;
        // Defer to the Filter if appropriate
        if ((null != this.interceptor)
                && (this.interceptor.matches(this.itemDetails))) {
            // Returning true reports the click as handled even though nothing was launched.
            return true;
        }
        // Without itemDetails, the MenuItem's own intent is launched instead. If that intent is
        // null, launchIntent returns false.
        if (this.itemDetails != null) {
            result = itemDetails.launchItem(context);
        } else {
            Intent itemIntent = item.getIntent();
            result = launchIntent(itemIntent);
        }
        if (result && this.listener != null) {
            this.listener.onMenuItemClick(item);
        }
        return result;
    }
}
