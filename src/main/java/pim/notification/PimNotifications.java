package pim.notification;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import provider.AccountContract;

import app.log.FeatureFlags;
import app.log.Logger;

/**
 * Class for managing communication to Notifications PIM.
 * It allows to clear notifications and to update the splat of accounts and of the home screen icon.
 */
public final class PimNotifications {

    /**
     * Uptime rather than wall-clock time, so the receiving process can measure delivery delay on
     * the same boot clock even if the user changes the clock.
     */
    private static void addPerfTime(Intent intent) {
        //pass system uptime across to the Notifications process
        intent.putExtra("com.garrobex.intent.extra.API_PERF_TIME", SystemClock.uptimeMillis());
    }

    //this clears all notifications of an account on the given profile.
    public static void clearAllNotificationsByAccount(Context context, long accountId, ProfileValue profileValue, boolean isLevel2) {
        // profileValue must be non-null; its serial number is read here for the log.
        Logger.info("PIMNotification", "clearAllNotificationsByAccount: %s, %d, %s, %d", context, accountId, isLevel2, profileValue.serialNumber);

        Intent intent = new Intent();
        intent.setComponent(getNotificationComponent());
        intent.setAction("com.garrobex.intent.action.PIM_NOTIFICATION_CLEAR_ALL");
        intent.putExtra("com.garrobex.intent.extra.ACCOUNT_ID", accountId);
        // Note the names: isLevel2 is sent as the exclude-level-1 flag.
        intent.putExtra("com.garrobex.intent.extra.EXCLUDE_LEVEL1", isLevel2);

        addPerfTime(intent);

        // Goes to the given profile, unlike clearNotificationByMessage, which always broadcasts on
        // the caller's own profile.
        ProfileManager.sendBroadcastWithPermission(context, profileValue, intent, "com.garrobex.pim.permission.INTERNAL");
    }

    //this clears all notifications of an account on the current profile.
    public static void clearAllNotifications(Context context, long accountId, boolean isLevel2) {
        clearAllNotificationsByAccount(context, accountId, ProfileManager.getCurrentProfile(context), isLevel2);
    }

    /**
     * Clears a notification for a message.
     *
     * @param context the context
     * @param messageUri the messageUri
     */
    public static void clearNotification(Context context, String messageUri) {
        clearNotificationByMessage(context, messageUri, null);
    }

    public static void clearNotificationByMessage(Context context, String messageUri, ContentValues values) {
        Logger.info("PIMNotification", "clearNotificationByMsgEntity: " + context.toString());
        Intent intent = new Intent();
        intent.setComponent(getNotificationComponent());
        intent.setAction("com.garrobex.intent.action.PIM_NOTIFICATION_CLEAR");
        intent.putExtra("com.garrobex.intent.extra.MESSAGE_URI", messageUri);
        // With null values only the message URI is sent. A column missing from values yields a
        // null Long, which goes in as a null Serializable extra rather than failing.
        if (values != null) {
            intent.putExtra("com.garrobex.intent.extra.ACCOUNT_ID", values.getAsLong("account_id"));
            intent.putExtra("com.garrobex.intent.extra.MSG_STATE", values.getAsLong("state"));
            intent.putExtra("com.garrobex.intent.extra.FROM_EMAIL_STRING", values.getAsString("sender_address"));
        }

        addPerfTime(intent);

        // Receivers must hold the internal permission, and the explicit component limits delivery
        // to the hub startup receiver.
        context.sendBroadcast(intent, "com.garrobex.pim.permission.INTERNAL");
    }

    public static void updateSplatForProfile(Context context, long accountId, ProfileValue profileValue, boolean updateHomeScreenIcon) {
        // The flag arguments are in the opposite order from showSplat's call. The home screen icon
        // is always cleared on the current profile, whatever profileValue names.
        final String showSplatFeatureFlag = FeatureFlags.getFlag("show_splat", 0L, 1L);
        updateSplatSetting(context, accountId, profileValue, showSplatFeatureFlag);
        if (updateHomeScreenIcon) {
            updateHomeScreenIcon(context, false);
        }
    }

    private static ComponentName getNotificationComponent() {
        return new ComponentName("com.garrobex.hub", "com.garrobex.hub.notifications.ProtectedNotificationStartup");
    }

    public static long getSnoozeAccountId(Context context) {
        return SnoozeAccount.getSnoozeAccountId(context);
    }

    //this displays the Splat for a specified account id on the current profile and on the home screen icon.
    public static void showSplat(Context context, long accountId) {
        final String showSplatFeatureFlag = FeatureFlags.getFlag("show_splat", 1L, 0L);
        updateSplatSetting(context, accountId, ProfileManager.getCurrentProfile(context), showSplatFeatureFlag);

        // Update the home screen icon
        updateHomeScreenIcon(context, true);
    }

    /** Writes the account's NotificationsEnabled setting in the companion's account settings. */
    public static void setAccountNotificationsEnabled(Context context, long accountId, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put("value", enabled);
        context.getContentResolver().update(AccountContract.AccountSettingsUris.CONTENT_URI, values,
                "account_key = ? AND name = ?", new String[]{Long.toString(accountId), "NotificationsEnabled"});
    }

    public static void updateSplatForAccount(Context context, long accountId, boolean show) {
        if (show) {
            showSplat(context, accountId);
        } else {
            // Same flag arguments as showSplat, so hiding writes the same account value; the only
            // difference is that the home screen icon is left alone.
            final String showSplatFeatureFlag = FeatureFlags.getFlag("show_splat", 1L, 0L);
            updateSplatSetting(context, accountId, ProfileManager.getCurrentProfile(context),
                    showSplatFeatureFlag);
        }
    }

    private static void updateSplatSetting(Context context, long accountId, ProfileValue profileValue, String showSplatFeatureFlag) {

        // A null or empty flag skips the provider write entirely.
        if (!TextUtils.isEmpty(showSplatFeatureFlag)) {
            Uri teUri = ContentUris.withAppendedId(AccountContract.AccountColumns.CONTENT_URI, accountId);
            ContentValues splatValues = new ContentValues();
            splatValues.put("show_splat", showSplatFeatureFlag);
            Logger.info("PIMNotification", "Updating splat for account "+accountId+" on profile "+profileValue.serialNumber+" to value:"+showSplatFeatureFlag);
            // Writes through the profile's serial number, so profileValue must be non-null.
            ProfileManager.update(context, profileValue.serialNumber, teUri, splatValues, null, null);
        }
    }

    private static void updateHomeScreenIcon(Context context, boolean show) {
        ProfileValue currentProfile = ProfileManager.getCurrentProfile(context);
        // Falls back to serial 0 when there is no current profile.
        long userSerial = currentProfile != null ? currentProfile.serialNumber : 0L;

        Logger.info("PIMNotification", "Hub home screen icon %s splat on profile %d", show ? "showing" : "clearing", userSerial);
        Intent intent = new Intent("com.garrobex.blackberrylauncher.action.CHANGE_SPLAT");
        intent.putExtra("com.garrobex.blackberrylauncher.splat.extra.PACKAGE_NAME", "com.garrobex.hub");
        // The launcher gets 1 or 0, not an unread count.
        intent.putExtra("com.garrobex.blackberrylauncher.splat.extra.COUNT", (show ? 1 : 0));
        intent.putExtra("com.garrobex.blackberrylauncher.splat.extra.USER", userSerial);
        //check whether cross-profile support is enabled
        boolean isCrossEnabled = ProfileManager.isCrossProfileEnabled(context);
        if (isCrossEnabled) {
            //get the list of all profile serial numbers
            ProfileValue[] profileValues = ProfileManager.getAllProfiles(context);
            // The user array is only added with cross-profile support and at least one profile.
            if (profileValues.length > 0) {
                long[] profileSerials = new long[profileValues.length];
                for (int i = 0; i < profileValues.length; i++) {
                    profileSerials[i] = profileValues[i].serialNumber;
                }
                intent.putExtra("com.garrobex.blackberrylauncher.splat.extra.USER_ARRAY", profileSerials);
            }
        }
        ProfileValue valueUser = ProfileManager.getLowestProfile(context);

        PackageManager pm = context.getPackageManager();
        // Receivers are resolved before any component is set on the intent. Each is then addressed
        // explicitly, and with no matching receiver nothing is sent.
        for (ResolveInfo resolveInfo : pm.queryBroadcastReceivers(intent, PackageManager.GET_RESOLVED_FILTER))
        {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            String intentServicePackage = activityInfo.packageName;
            String intentServiceName = activityInfo.name;
            intent.setComponent(new ComponentName(intentServicePackage, intentServiceName));
            //if cross-profile support is enabled, send the broadcast to the lowest profile
            if (isCrossEnabled) {
                // With cross-profile support every receiver gets the broadcast on the lowest
                // profile, not the current one.
                ProfileManager.sendBroadcast(context, valueUser, intent);
            } else {
                context.sendBroadcast(intent);
            }
        }
    }

}
