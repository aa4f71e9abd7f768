/*
 * Receiver that primes the notification service in the foreground, then redirects the received
 * broadcast to it. The broadcast keeps its own action and extras, so onStartCommand dispatches the
 * original action.
 */
package com.garrobex.hub.notifications;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.log.Logger;
import app.log.NotificationHelper;

/**
 * Forwards the received intent to the notifications service.
 */
public class ProtectedNotificationStartup extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The service is primed in the foreground first; it answers START_SERVICE_FOREGROUND itself.
        NotificationHelper.startForegroundServiceSafely(context, new Intent(
                "com.garrobex.action.START_SERVICE_FOREGROUND", null, context, NotificationService.class));
        Logger.info("NOTIF", "ProtectedNotificationStartup received startup event action %s",
                intent.getAction());

        // setClass changes the received intent in place and leaves its action and extras
        // untouched.
        intent.setClass(context, NotificationService.class);

        ComponentName cn = NotificationHelper.startForegroundServiceSafely(context, intent);
        // A null component name means the service was not started, and this only logs that.
        if (cn == null) {
            Logger.info("NOTIF", "Could not start up NotificationService");
        }
    }
}
