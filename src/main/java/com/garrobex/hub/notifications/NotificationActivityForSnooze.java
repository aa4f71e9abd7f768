/*
 * Handles the snooze action from a notification. onCreate accepts only the Snooze action and
 * passes it to handleSnooze, which either snoozes at once with the stored default reminder or
 * opens a snooze dialog. A dialog result arrives in onActivityResult under request code 2, is
 * decoded into a reminder result and status, and on success starts the snooze services and clears
 * each entity's notification. Every path ends by finishing the activity.
 */
package com.garrobex.hub.notifications;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.common.lbsinvocation.Entity;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.util.Collections;
import java.util.List;

import app.bootstrap.SnoozeUtils;
import app.log.Logger;
import pim.notification.PimNotifications;
import app.reminder.ReminderContext;
import app.reminder.ReminderPicker;
import app.reminder.ReminderResult;
import app.reminder.ReminderValue;
import app.reminder.TimeReminderValue;

public class NotificationActivityForSnooze extends Activity {

    private static final String TAG = "NOTIF";

    private ReminderValue getSnoozeManager() {
        // A TimeReminderValue is passed through SnoozeUtils.withoutId before use; any other
        // reminder kind is returned unchanged.
        final ReminderValue reminderValue = SnoozeUtils.readDefaultReminderValue(this);
        if (reminderValue != null) {
            if (reminderValue instanceof TimeReminderValue) {
                return SnoozeUtils.withoutId((TimeReminderValue) reminderValue);
            }
            return reminderValue;
        }

        // No default reminder is available.
        return null;
    }

    private void handleSnoozeSuccess(final int resultCode, final ReminderResult result, final int status,
            final ReminderContext context) {
        // Status 0 is the only success state; this also stops a null result from being
        // dereferenced, since handleSnoozeResult sets status 2 when decoding fails.
        if (status != 0) {
            Logger.error(TAG, "[SnoozeActivity] Invalid result state: status=%d, resultCode=%d",
                    status, resultCode);
            return;
        }

        final ReminderValue reminderValue = result.getReminderValue();
        final List<Entity> entities = context.getEntities();

        if (entities == null) {

            Logger.error(TAG, "[SnoozeActivity] No entities specified in snooze result");
            return;
        }

        Logger.debug(TAG, "[SnoozeActivity] Triggering the snooze service");
        // Services are started once for all entities; the loop below only decides, per entity,
        // whether to clear its notification.
        final boolean started = SnoozeUtils.startServices(NotificationActivityForSnooze.this, reminderValue, entities);

        for (final Entity entity : entities) {
            final Uri uri = entity.uri;

            if (started) {

                Logger.debug(TAG, "[SnoozeActivity] Clear the notification for %s", uri);

                PimNotifications.clearNotification(getApplicationContext(), uri.toString());

            } else {

                Logger.warn(TAG, "[SnoozeActivity] Failed to start the snooze service for %s", uri);
            }

        }

    }

    void handleSnooze(final Intent intent) {
        final Uri uri = intent.getData();

        // Without a data URI there is nothing to snooze, so the activity closes immediately.
        if (uri == null) {
            finish();
            return;
        }

        Logger.info(TAG, "[SnoozeActivity] handleSnooze for %s", uri);

        final ProfileValue profileValue = ProfileManager.getProfileFromIntent(getApplicationContext(), intent);

        final List<Entity> entities = Collections.singletonList(new Entity(uri, profileValue));
        final CharSequence title = intent.getCharSequenceExtra("com.garrobex.intent.extra.SNOOZE_SUBTITLE");
        final ReminderValue reminderValue = getSnoozeManager();

        // With a stored default reminder no dialog is shown and the activity finishes here; the
        // notification is cleared only if the services started.
        if (reminderValue != null) {
            // Directly use the existing default reminder, so no reminder picker is launched.
            if (SnoozeUtils.startServices(NotificationActivityForSnooze.this, reminderValue, entities)) {
                PimNotifications.clearNotification(getApplicationContext(), uri.toString());
            }
            finish();
        } else {
            SnoozeUtils.showSnoozeDialog(NotificationActivityForSnooze.this, entities, SnoozeUtils.SnoozeAction.NONE, title);
        }
    }

    void handleSnoozeResult(final int resultCode, final Intent intent) {

        Logger.logIntent(TAG, intent, "[SnoozeActivity] handleSnoozeResult");

        // decode the reminder result which is encoded in the intent
        final ReminderResult result = ReminderPicker.decodeReminderItem(NotificationActivityForSnooze.this, intent);

        // get the reminder context or set default invalid values in the error case.
        ReminderContext context = null;
        // Defaults used when decoding fails: a null result behaves as status 2, which logs
        // "aborted" on cancel and is rejected as a failure on RESULT_OK.
        int status = 2;

        if (result != null) {

            // we have a valid result, so get the reminder context
            context = result.getReminderContext();
            status = context.getStatus();
        }

        // Determine why we're here.
        switch (resultCode) {
            case RESULT_OK:

                handleSnoozeSuccess(resultCode, result, status, context);
                break;

            case RESULT_CANCELED:

                // differentiate the cases for debugging
                if (status == 2) {

                    Logger.debug(TAG, "[SnoozeActivity] handleSnoozeResult: aborted");

                } else if (status == 1) {

                    Logger.debug(TAG, "[SnoozeActivity] handleSnoozeResult: canceled");

                } else {

                    Logger.error(TAG, "[SnoozeActivity] handleSnoozeResult: unknown status (%d)", status);
                }

                break;

            default:

                Logger.error(TAG, "[SnoozeActivity] Unexpected resultCode (%d) from snooze request", resultCode);

                break;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        try {

            // Results with any other request code are logged and ignored, but the finally block
            // still finishes the activity.
            if (2 == requestCode) {

                handleSnoozeResult(resultCode, data);

            } else {

                Logger.error(TAG, "[SnoozeActivity] onActivityResult(%d, %d, %s): Unexpected requestCode", requestCode, resultCode, data);
            }

        } finally {

            Logger.debug(TAG, "[SnoozeActivity] Finishing (after waiting for a result)");
            // In finally so the activity closes even if handling the result throws.
            finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Logger.debug(TAG, "[SnoozeActivity] onCreate()");

        super.onCreate(savedInstanceState);

        // Same readiness check as NotificationActivity: the snooze request is dropped and the
        // app's launch screen opened instead.
        if (!NotificationChannelHelper.areProvidersReady(this)) {

            final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            startActivity(launch);
            finish();

            return;
        }

        boolean waitForResult = false;

        final Intent intent = new Intent(getIntent());

        try {

            if (TextUtils.equals(intent.getAction(), "com.garrobex.action.Snooze")) {

                handleSnooze(intent);
                // Set after handleSnooze returns even when it has already called finish, as on the
                // null-URI and default-reminder paths.
                waitForResult = true;

            } else {
                // we don't expect an unknown action
                Logger.error(TAG, "[SnoozeActivity] Unknown activity: %s", intent.getAction());
            }

        } catch (final SecurityException e) {

            // A SecurityException leaves waitForResult false, so the activity finishes below.
            Logger.error(TAG, e, "[SnoozeActivity] Security exception");
        }

        if (waitForResult) {
            Logger.debug(TAG, "[SnoozeActivity] waiting for a result");
        } else {
            // The dialog was not started, or otherwise handled, so end the activity here.
            Logger.debug(TAG, "[SnoozeActivity] Finishing (without waiting for a result)");
            finish();
        }
    }
}
