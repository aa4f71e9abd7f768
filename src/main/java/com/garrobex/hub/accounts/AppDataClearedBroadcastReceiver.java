/*
 * Listens for package-data-cleared broadcasts and logs the affected UID and package. When the
 * cleared package is com.garrobex.infrastructure, it starts AccountSyncService in the foreground
 * with that same action. That service then requests its permissions and, once they are granted,
 * syncs all accounts.
 */
package com.garrobex.hub.accounts;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;

import app.log.LogTag;
import app.log.Logger;
import app.log.NotificationHelper;
import app.log.ChannelHelper;

public class AppDataClearedBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {

        Logger.info(LogTag.getTag(), "AppDataClearedBroadcastReceiver - notification service intercept broadcast intent:%s",
                    intent.getAction());

        // Set up notifications before a foreground service may be started below.
        ChannelHelper.createChannelIfAbsent(context, context.getSystemService(NotificationManager.class));

        final BaseBundle extras = intent.getExtras();
        // uid stays 0 when the intent has no extras, and getInt also returns 0 when EXTRA_UID is
        // absent.
        int uid = 0;
        if (null != extras) {
            uid = extras.getInt(android.content.Intent.EXTRA_UID);
        }

        final Uri appInfo = intent.getData();
        // Log the UID and the package that send the broadcast
        String appName = "";
        if (null != appInfo) {
            // For a package: URI, the scheme-specific part is the bare package name, so
            // package:com.example gives com.example.
            appName = appInfo.getSchemeSpecificPart();
        }
        String info = String.format("Intent Detected:%s for UID:%s, appInfo:%s, appName:%s",
                                    intent.getAction(),
                                    uid,
                                    (null == appInfo ? "" : appInfo.toString()),
                                    (null == appName ? "" : appName));

        Logger.info(LogTag.getTag(), "AppDataClearedBroadcastReceiver - info:%s", info);

        // Both comparisons ignore case, and any other action or package is only logged.
        if ("android.intent.action.PACKAGE_DATA_CLEARED".equalsIgnoreCase(intent.getAction())
            && "com.garrobex.infrastructure".equalsIgnoreCase(appName)) {

                final Intent in = new Intent(context, AccountSyncService.class);
                // AccountSyncService syncs only for this action.
                in.setAction(intent.getAction());
                NotificationHelper.startForegroundServiceSafely(context, in);

        }
    }
}
