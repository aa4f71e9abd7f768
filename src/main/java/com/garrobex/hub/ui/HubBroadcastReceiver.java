/*
 * Routes two broadcast actions: inline alerts go to the running HubActivity, or to
 * AlertBannerManager when none is running, and shortcut changes go to ShortcutHelper with the
 * application context. Other actions are ignored.
 */
package com.garrobex.hub.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.account.ShortcutHelper;
import app.alert.AlertBannerManager;
import app.log.Logger;

/**
 * Handles in-line alert and shortcut modification broadcasts.
 */
public class HubBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every exception is caught and logged, so a failed handler never propagates out of
        // onReceive.
        try {
            String action = intent.getAction();
            if ("com.garrobex.hub.ui.IN_LINE_ALERT".equals(action)) {
                HubActivity hubActivity = HubActivity.getRunningInstance();
                if (hubActivity != null) {
                    hubActivity.handleInlineAlert(intent);
                } else {
                    AlertBannerManager.handleAlertIntent(context.getApplicationContext(), intent);
                    Logger.warn(Logger.TAG, "Received Inline Alert, but Hub isn't running");
                }
            } else if ("com.garrobex.hub.ui.MODIFY_SHORTCUT".equals(action)) {
                ShortcutHelper.handleShortcutIntent(intent, context.getApplicationContext());
            }
        } catch (Exception e) {
            Logger.error("HubBroadcastReceiver", e, "Caught Exception in HubBroadcastReceiver!");
        }
    }
}
