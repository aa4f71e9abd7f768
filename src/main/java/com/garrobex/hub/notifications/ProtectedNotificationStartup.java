package com.garrobex.hub.notifications;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import log.ForegroundServiceHelper;
import app.log.Logger;
import app.log.NotificationHelper;

/**
 * Forwards the received intent to the notifications service.
 */
public class ProtectedNotificationStartup extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ForegroundServiceHelper.isForegroundIntent(intent)) {
            ForegroundServiceHelper.startService(context, NotificationService.class);
        } else {
            ForegroundServiceHelper.startForegroundDefault(context);
        }
        Logger.info("NOTIF", "ProtectedNotificationStartup received startup event action %s",
                intent.getAction());

        // The original intent is sent on with its action and extras, so dispatchAction sees the
        // broadcast's own action.
        intent.setClass(context, NotificationService.class);

        ComponentName cn = NotificationHelper.startForegroundServiceSafely(context, intent);
        // A null component name means the service was not started. The intent is then lost.
        if (cn == null) {
            Logger.info("NOTIF", "Could not start up NotificationService");
        }
    }
}
