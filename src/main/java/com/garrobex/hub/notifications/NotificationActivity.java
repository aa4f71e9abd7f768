/*
 * Acts as a trampoline from a notification tap to NotificationService. On start it either sends
 * the user to the app's launch screen when the providers are not ready, or copies its incoming
 * intent, redirects it to the service and attaches a one-shot result PendingIntent under the
 * FINISH_INTENT extra. The service is started in the foreground, and when it fires that
 * PendingIntent the result arrives in onActivityResult, which finishes the activity and removes
 * its task.
 */
package com.garrobex.hub.notifications;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import app.log.Logger;
import app.log.NotificationHelper;

public class NotificationActivity extends Activity {

    /**
     * Ties the PendingIntent created in onStart to the check in onActivityResult; both must use
     * the same value.
     */
    private static final int REQUEST_CODE = 1;
    private static final String TAG = "NOTIF";

    public static ComponentName getActivityComponentName() {
        return new ComponentName("com.garrobex.hub", "com.garrobex.hub.notifications.NotificationActivity");
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Any result code and data are accepted here; only the request code decides whether the
        // task is closed.
        if (REQUEST_CODE == requestCode) {
            Logger.debug(TAG, "[NotificationActivity] Finishing activity");
            // kill it no matter what.
            finishAndRemoveTask();
        } else {
            Logger.info(TAG, "[NotificationActivity] unexpected request code %d", requestCode);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {

        Logger.debug(TAG, "[NotificationActivity] Starting activity");
        super.onStart();

        // When providers are not ready, nothing is forwarded to the service and the notification
        // intent is dropped after opening the launcher activity.
        if (!NotificationChannelHelper.areProvidersReady(this)) {

            final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            startActivity(launch);
            finish();

            return;
        }

        // start with the incoming intent
        Intent notificationIntent = new Intent(getIntent());

        // override the component name for the service we want to start
        notificationIntent.setComponent(new ComponentName("com.garrobex.hub", "com.garrobex.hub.notifications.NotificationService"));

        // Create an Activity Result intent for the result pending intent.
        final PendingIntent pendingIntentResult = createPendingResult(REQUEST_CODE, new Intent(), PendingIntent.FLAG_ONE_SHOT);

        // put the result PI in the extra.
        notificationIntent.putExtra("com.garrobex.intent.extra.FINISH_INTENT", pendingIntentResult);

        try {

            // A SecurityException from starting the service is only logged.
            NotificationHelper.startForegroundServiceSafely(getApplicationContext(), notificationIntent);

        } catch (final SecurityException e) {

            Logger.error(TAG, e, "[NotificationActivity] Security exception");
        }
    }
}
