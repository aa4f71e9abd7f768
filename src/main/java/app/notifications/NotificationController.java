/*
 * Static helpers that ask the notification service to clear, suspend or resume notifications for a
 * set of accounts, and that broadcast show or hide requests for the launcher icon badge. The
 * account methods return early on an empty id list, logging an error instead of starting the
 * service. Otherwise they build an explicit intent for NotificationService, stamp it with the
 * current uptime, and start it as a foreground service under the given profile.
 */
package app.notifications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;

import com.garrobex.hub.notifications.NotificationService;
import com.garrobex.profile.ProfileValue;
import com.garrobex.profile.ProfileManager;

import java.util.ArrayList;

import app.log.Logger;

public final class NotificationController {

    private static final String TAG = "HubNotification";

    /**
     * Clears notifications for the listed accounts, with EXCLUDE_LEVEL1 set to true.
     */
    public static void clearAllNotificationsByAccount(final Context context,
                                                      final ArrayList<Long> accountIds,
                                                      final ProfileValue profile) {
        // An empty list is treated as a caller error: it is logged and nothing is sent.
        if (accountIds.isEmpty()) {
            Logger.error(TAG, "Empty accountIds array in clearAllNotificationsByAccount");
            return;
        }
        final Intent intent = new Intent();
        intent.setClass(context, NotificationService.class);
        intent.setAction("com.garrobex.intent.action.PIM_NOTIFICATION_CLEAR_ALL");
        intent.putExtra("com.garrobex.intent.extra.ACCOUNT_IDS", accountIds);
        intent.putExtra("com.garrobex.intent.extra.EXCLUDE_LEVEL1", true);

        // The uptime stamp is added last, just before the service is started.
        addApiPerfTime(intent);
        ProfileManager.startForegroundService(context, profile, intent);
    }

    /**
     * Hide and show differ only in the count sent, 0 or 1.
     */
    public static void hideSplat(final Context context, final long profileId) {
        sendSplatBroadcast(context, profileId, false);
    }

    public static void showSplat(final Context context, final long profileId) {
        sendSplatBroadcast(context, profileId, true);
    }

    /**
     * The showDelayedNotifications argument is sent under the CLEAR_NOTIFICATIONS_IF_SUSPENDED
     * extra; unlike suspend, no EXCLUDE_LEVEL1 extra is added.
     */
    public static void resumeNotificationsByAccounts(final Context context,
                                                     final ArrayList<Long> accountIds,
                                                     final ProfileValue profile,
                                                     final boolean showDelayedNotifications) {
        if (accountIds.isEmpty()) {
            Logger.error(TAG, "Empty accountIds array in resumeNotificationsByAccounts");
            return;
        }
        final Intent intent = new Intent();
        intent.setClass(context, NotificationService.class);
        intent.setAction("com.garrobex.intent.action.PIM_NOTIFICATION_RESUME");
        intent.putExtra("com.garrobex.intent.extra.ACCOUNT_IDS", accountIds);
        intent.putExtra("com.garrobex.intent.extra.CLEAR_NOTIFICATIONS_IF_SUSPENDED", showDelayedNotifications);

        addApiPerfTime(intent);
        ProfileManager.startForegroundService(context, profile, intent);
    }

    /**
     * Asks the notification service to suspend notifications for the given accounts.
     */
    public static void suspendNotificationsForAccounts(final Context context,
                                                       final ArrayList<Long> accountIds,
                                                       final ProfileValue profile) {
        if (accountIds.isEmpty()) {
            Logger.error(TAG, "Empty accountIds array in suspendNotificationsForAccounts");
            return;
        }

        Intent intent = new Intent();
        intent.setClass(context, NotificationService.class);
        intent.setAction("com.garrobex.intent.action.PIM_NOTIFICATION_SUSPEND");
        intent.putExtra("com.garrobex.intent.extra.ACCOUNT_IDS", accountIds);
        // Suspend always sends CLEAR_NOTIFICATIONS_IF_SUSPENDED and EXCLUDE_LEVEL1 as true.
        intent.putExtra("com.garrobex.intent.extra.CLEAR_NOTIFICATIONS_IF_SUSPENDED", true);
        intent.putExtra("com.garrobex.intent.extra.EXCLUDE_LEVEL1", true);
        addApiPerfTime(intent);
        ProfileManager.startForegroundService(context, profile, intent);
    }

    /**
     * Finds every receiver of the badge action and sends each one its own copy of the broadcast by
     * naming its component. With cross-profile support on, the intent also lists every profile's
     * serial number and is sent through the lowest profile rather than the calling context.
     */
    private static void sendSplatBroadcast(final Context context,
                                           final long profileId,
                                           final boolean showSplat) {
        Logger.info(TAG, "Hub home screen icon %s splat on profile %d",
                showSplat ? "showing" : "clearing", profileId);

        final Intent intent = new Intent("com.garrobex.blackberrylauncher.action.CHANGE_SPLAT");
        intent.putExtra("com.garrobex.blackberrylauncher.splat.extra.PACKAGE_NAME", "com.garrobex.hub");
        // The badge count is always 1 when shown and 0 when hidden, never a real unread total.
        intent.putExtra("com.garrobex.blackberrylauncher.splat.extra.COUNT", showSplat ? 1 : 0);
        intent.putExtra("com.garrobex.blackberrylauncher.splat.extra.USER", profileId);

        boolean isCrossProfileEnabled = ProfileManager.isCrossProfileEnabled(context);
        if (isCrossProfileEnabled) {
            final ProfileValue[] allProfiles = ProfileManager.getAllProfiles(context);
            // The serial array is attached only when ProfileManager returns at least one profile.
            if (allProfiles.length > 0) {
                final long[] allSerials = new long[allProfiles.length];
                for (int i = 0; i < allProfiles.length; i++) {
                    allSerials[i] = allProfiles[i].serialNumber;
                }
                intent.putExtra("com.garrobex.blackberrylauncher.splat.extra.USER_ARRAY", allSerials);
            }
        }

        ProfileValue lowestProfile = ProfileManager.getLowestProfile(context);
        // The same Intent object is reused across receivers; each send carries the component set
        // just before it. If no receiver matches, nothing is sent.
        for (ResolveInfo ri : context.getPackageManager().queryBroadcastReceivers(intent, PackageManager.GET_SIGNATURES)) {
            ActivityInfo ai = ri.activityInfo;
            // Naming the component makes the broadcast explicit, which newer Android versions
            // require before they deliver it to manifest-declared receivers.
            intent.setComponent(new ComponentName(ai.packageName, ai.name));
            if (isCrossProfileEnabled) {
                ProfileManager.sendBroadcast(context, lowestProfile, intent);
            } else {
                context.sendBroadcast(intent);
            }
        }
    }

    private NotificationController() {
    }

    /**
     * Uses uptimeMillis, the time since boot that excludes deep sleep, so the service can compare
     * it against its own uptime reading.
     */
    private static void addApiPerfTime(final Intent intent) {
        intent.putExtra("com.garrobex.intent.extra.API_PERF_TIME" , SystemClock.uptimeMillis());
    }
}
