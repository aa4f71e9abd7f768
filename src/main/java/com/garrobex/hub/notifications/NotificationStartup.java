/*
 * Broadcast receiver that brings the notification service to the foreground, then sends it a
 * restart action. The restart is marked as a reboot only when the broadcast is the boot-completed
 * one.
 */
package com.garrobex.hub.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.Logger;
import app.log.NotificationHelper;

public class NotificationStartup extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The service is primed in the foreground first; it answers START_SERVICE_FOREGROUND itself.
        NotificationHelper.startForegroundServiceSafely(context, new Intent(
                "com.garrobex.action.START_SERVICE_FOREGROUND", null, context, NotificationService.class));
        String action = intent.getAction();
        Logger.info("NOTIF", "Received startup event action " + action);

        Intent i = new Intent("com.garrobex.intent.action.PIM_NOTIFICATION_RESTART", null, context,
                NotificationService.class);

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // Any other broadcast leaves IS_REBOOT unset, which queueRestart reads as false.
            i.putExtra("com.garrobex.intent.extra.IS_REBOOT", true);
        }

        // Only this second start is wrapped; a SecurityException from the priming start above is
        // not caught.
        try {
            NotificationHelper.startForegroundServiceSafely(context, i);
        } catch (SecurityException e) {
            Logger.error("NOTIF", e, "Security exception");
        }
    }
}
