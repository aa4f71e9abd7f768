/*
 * Creates, renames and deletes Android notification channels for mail accounts, the snooze account
 * and custom alerts, and reads the preferences the notification code consults. Channel ids come
 * from string-resource formats filled with a version number and an account or alert id, and a
 * negative version selects the unversioned formats instead. upgradeChannels reads the version
 * saved in the default preferences (-1 when none is saved), rewrites stored sound URIs to the
 * system default notification sound, deletes channels whose ids were built with older versions,
 * and then saves version 2, so later getAccountChannelId calls resolve to version 2 ids. The
 * create methods build a channel only when no channel with that id exists yet. Failures from the
 * notification manager and content providers are logged and not rethrown.
 */
package com.garrobex.hub.notifications;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;

import notify.account.AccountDetailsCache;
import notify.account.AccountNotificationSettings;
import app.provider.CustomNotificationContract;
import app.provider.UserRuleContract;
import com.garrobex.analytics.provider.NotificationValue;
import com.garrobex.concierge.ConciergeManager;
import com.garrobex.hub.R;
import app.bootstrap.DeleteDialogs;
import app.bootstrap.DeleteDialogs.DeleteOnMode;
import app.log.Logger;
import pim.notification.PimNotifications;
import provider.AccountContract;
import provider.AttachmentContract2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class NotificationChannelHelper {

    /**
     * Single column read by getConversationUri, which fetches it by this name.
     */
    private static final String[] CONVERSATION_URI_PROJECTION = new String[] {
        "conversation_entity_uri",
    };

    /**
     * Channel id versions: version 2 is the one the create methods use and upgradeChannels saves,
     * and ids built with lower versions are deleted during the upgrade.
     */
    private static final int CHANNEL_VERSION_1 = 1;
    private static final int CHANNEL_VERSION_2 = 2;
    /**
     * Int key in the default preferences; getChannelVersion reads -1 while it is absent, and -1
     * selects the unversioned id formats.
     */
    private static final String CHANNEL_ID_VERSION_KEY = "CHANNEL_ID_VERSION";

    /**
     * Two batches: the first sets the value column of every account-settings row named SoundUri to
     * the default notification sound URI string, and the second sets notification_uri on every
     * custom notification row, since it has no selection. Both share one try block, so if the
     * first batch throws, the second is skipped and only the log entry remains.
     */
    private static void migrateAccountsToDefaultRingtone(Context context) {

        try {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            ops.add(ContentProviderOperation.newUpdate(AccountContract.AccountSettingsUris.CONTENT_URI)
                .withSelection("name=?", new String[]{"SoundUri"})
                .withValue("value", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())
                .build());

            final ContentResolver resolver = context.getContentResolver();
            // The batch goes to the account provider authority; the analytics batch below only
            // runs after this one returns.
            resolver.applyBatch("com.garrobex.account.provider", ops);

            ArrayList<ContentProviderOperation> analyticsOps = new ArrayList<>();
            analyticsOps.add(ContentProviderOperation.newUpdate(CustomNotificationContract.customNotificationUri)
                    .withValue("notification_uri", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())
                    .build());
            resolver.applyBatch("com.garrobex.analytics", analyticsOps);
        } catch (RemoteException | OperationApplicationException e) {
            Logger.error("NOTIF", e, "Unable to migrate accounts to default ringtone");
        }
    }

    /**
     * Same update as the second batch of migrateAccountsToDefaultRingtone: with no selection,
     * every custom notification row gets the default notification sound URI. A failure is only
     * logged.
     */
    private static void migrateAnalyticsRingtone(Context context) {
        try {
            ArrayList<ContentProviderOperation> analyticsOps = new ArrayList<>();
            analyticsOps.add(ContentProviderOperation.newUpdate(CustomNotificationContract.customNotificationUri)
                    .withValue("notification_uri", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())
                    .build());
            context.getContentResolver().applyBatch("com.garrobex.analytics", analyticsOps);
        } catch (RemoteException | OperationApplicationException e) {
            Logger.error("NOTIF", e, "Unable to migrate accounts to default ringtone");
        }
    }

    /**
     * Removes the notification channel group of an account.
     * @param context the Application context
     * @param accountId the account whose notification channel group should be removed
     */
    static void deleteAccountChannelGroup(Context context, long accountId) {

        // getSystemService can return null; then nothing is deleted and nothing is logged.
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != mgr) {
            // Same group id format as createEmailAccountChannel, so this removes the group built
            // there for the same account.
            String channelGroupId = context.getString(R.string.common_account_notification_channel_group_account, Long.toString(accountId));
            mgr.deleteNotificationChannelGroup(channelGroupId);
        }
    }

    /**
     * For each account id, plus the snooze account, this builds the channel id for expiredVersion
     * and deletes that channel if it exists. It then does the same for the custom alert channel of
     * every user-rule row. The snooze id is added to the passed set, so callers hand in a copy.
     * Ids with no channel are logged and skipped.
     */
    private static void deleteExpiredChannels(Context context, HashSet<Long> accounts, int expiredVersion) {

        Logger.info(Logger.TAG, "Removing expired channels for version:%d", expiredVersion);

        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != mgr) {
            // Adding the snooze account lets getChannelId route it to the snooze id format; if the
            // set already holds it, nothing changes.
            accounts.add(PimNotifications.getSnoozeAccountId(context));

            for (long accountId: accounts) {
                String channelId = getChannelId(context, accountId, expiredVersion);
                // getNotificationChannel returns null for an unknown id, so only channels that
                // exist are deleted.
                if (null != mgr.getNotificationChannel(channelId)) {
                    mgr.deleteNotificationChannel(channelId);
                    Logger.info(Logger.TAG, "Successfully removed expired channel %s", channelId);
                } else {
                    Logger.warn(Logger.TAG, "unable to remove expired channel %s", channelId);
                }
            }

            // Clean up the expired custom alert channels
            try (Cursor cursor = context.getContentResolver().query(UserRuleContract.userRuleUri,
                    new String[] {"_id"},
                    null, null, null)) {
                // A null cursor ends the loop at once. Any exception while reading rules is caught
                // below, and account channels already deleted stay deleted.
                while (null != cursor && cursor.moveToNext()) {
                    // Column 0 is the only projected column, _id, used as the custom alert id.
                    String customAlertId = getCustomAlertChannelId(context, cursor.getLong(0), expiredVersion);
                    if (null != mgr.getNotificationChannel(customAlertId)) {
                        mgr.deleteNotificationChannel(customAlertId);
                        Logger.info(Logger.TAG, "Successfully removed expired channel %s", customAlertId);
                    } else {
                        Logger.warn(Logger.TAG, "unable to remove expired channel %s", customAlertId);
                    }
                }
            } catch (Exception e) {
                Logger.warn(Logger.TAG, e, "Unable to upgrade custom alert notification channels");
            }
        }
    }

    /**
     * Exceptions from the manager are logged, not thrown, so callers carry on. The same call
     * re-registers an existing channel after a rename.
     */
    private static void createChannel(NotificationManager mgr, NotificationChannel channel) {
        try {
            mgr.createNotificationChannel(channel);
        } catch (Exception e) {
            Logger.error("NOTIF", e, "unable to create channel: %s", channel.getId());
        }
    }

    /**
     * Check that the preference to show the notification in the hub is enabled.
     * @param context the Application context.
     * @param prefs   the Shared Preferences for an account.
     * @return true if enabled.
     */
    public static boolean isShowInHub(Context context, SharedPreferences prefs) {
        // A null prefs object counts as enabled, and a missing key defaults to true.
        return (null == prefs) ||
            prefs.getBoolean(context.getResources().getString(R.string.pref_key_acc_show_in_hub), true);
    }

    /**
     * Check that the preference to show the notification separately is enabled.
     * @param context the Application context.
     * @param prefs   the Shared Preferences for an account.
     * @return true if enabled.
     */
    public static boolean isShowSeparate(Context context, SharedPreferences prefs) {
        // Same rules as isShowInHub: null prefs or a missing key mean enabled.
        return (null == prefs) ||
            prefs.getBoolean(context.getResources().getString(R.string.pref_key_acc_show_separate), true);
    }

    /**
     * Always stores CHANNEL_VERSION_2, and commit writes it synchronously before returning.
     */
    private static void saveChannelVersion(Context context) {
        getDefaultPreferences(context).edit()
            .putInt(CHANNEL_ID_VERSION_KEY, CHANNEL_VERSION_2).commit();
    }

    /**
     * Appends in place and returns the same builder. For example, "a=1" with "b=2" becomes "a=1
     * AND (b=2)". The parentheses keep an OR inside the added clause from mixing with earlier
     * terms. A null or empty clause leaves the builder unchanged.
     */
    public static StringBuilder appendAndClause(StringBuilder where, String addedClause) {
        if (!TextUtils.isEmpty(addedClause)) {
            where.append(" AND (");
            where.append(addedClause);
            where.append(')');
        }
        return where;
    }


    /**
     * The module status is checked first; if it fails, false is returned before the lock state is
     * queried.
     */
    static boolean areProvidersReady(Context context) {
        // Return false if concierge has blocked us
        ConciergeManager manager = ConciergeManager.getInstance();
        if (!manager.evaluateModuleStatus(context).isSuccessful()) {
            Logger.info("NOTIF", "[NotificationActivity] Not running notifications due to concierge failure.");
            return false;
        }

        // Return false if BCP lock status URI is blocking us.
        if (manager.queryLockState(context,
                AccountContract.AccountColumns.LOCK_STATUS_URI, "pimbcp_lock_status").isLocked()) {
            Logger.debug("NOTIF", "[NotificationActivity] -  Providers not ready.");
            return false;
        }
        return true;
    }

    /**
     * Acts only for accounts whose settings exist and whose display name equals the fixed
     * unified-email string; other accounts get no channel here. The version is fixed at 2,
     * matching what upgradeChannels saves.
     */
    static void createAccountChannelIfNeeded(Context context, long accountId, AccountDetailsCache accountDetails) {
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != mgr) {
            AccountNotificationSettings settings = accountDetails.getAccountDetails(accountId);
            if ((null != settings) &&
                "com.garrobex.email.unified".equals(settings.getDisplayName())) {
                int channelVersion = CHANNEL_VERSION_2;

                Logger.info("NOTIF", "Checking whether to create channel for accountType:%s", settings.getDisplayName());

                String channelId = getChannelId(context, accountId, channelVersion);

                // An existing channel is left as is, so its sound, vibration and light settings
                // come only from when it was first created.
                if (null == mgr.getNotificationChannel(channelId)) {
                    Logger.info("NOTIF", "Creating Notification channel (version:%d) for account:%d", channelVersion, accountId);
                    createEmailAccountChannel(context, channelId, mgr, settings);
                }
            }
        } else {
            Logger.warn("NOTIF", "Unable to create notification channel, mgr was null");
        }
    }

    /**
     * For an existing channel, only the name is synced from notificationValue, and the channel is
     * re-registered only when the name differs. A missing channel is built in full under the
     * custom alerts group.
     */
    public static void updateCustomAlertChannel(Context context, String channelId, NotificationValue notificationValue) {
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != mgr) {
            NotificationChannel channel = mgr.getNotificationChannel(channelId);
            if (null != channel) {
                if (!channel.getName().equals(notificationValue.name)) {
                    channel.setName(notificationValue.name);
                    createChannel(mgr, channel);
                }

            } else {
                String channelGroupId = context.getString(R.string.hub_custom_alerts_category_id);
                // The group is registered first, so the group id set on the new channel refers to
                // an existing group.
                ensureCustomAlertGroup(context, mgr, channelGroupId);
                channel = buildCustomAlertChannel(notificationValue, channelId, channelGroupId, notificationValue.name);
                Logger.info("NOTIF", "creating custom alert channel: %s", channelId);
                createChannel(mgr, channel);
            }
        } else {
            Logger.warn("NOTIF", "Unable to create notification channel, mgr was null");
        }
    }

    /**
     * Scans the existing groups for a matching id and creates the group with its resource name
     * only when none matches, so repeated calls add no duplicates.
     */
    private static void ensureCustomAlertGroup(Context context, NotificationManager mgr, String channelGroupId) {
        boolean needsGroup = true;
        List<NotificationChannelGroup> list = mgr.getNotificationChannelGroups();
        for (NotificationChannelGroup group: list) {
            if (channelGroupId.equals(group.getId())) {
                needsGroup = false;
                break;
            }
        }
        if (needsGroup) {
            String groupName = context.getString(R.string.hub_custom_alerts_category_name);
            mgr.createNotificationChannelGroup(new NotificationChannelGroup(channelGroupId, groupName));
        }
    }


    /**
     * Builds the group id from the account id, the same format deleteAccountChannelGroup uses, and
     * names the group with the account's notification key. Importance is high when headsUp is
     * above zero, otherwise default. Vibration and lights are set only when enabled. With sound
     * disabled, setSound(null, null) makes the channel silent instead of keeping the default
     * notification sound.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void createEmailAccountChannel(Context context, String channelId, NotificationManager mgr, AccountNotificationSettings settings) {
        String channelGroupId = context.getString(R.string.common_account_notification_channel_group_account, Long.toString(settings.getAccountId()));
        String channelLabel = context.getString(R.string.common_account_email_channel_name);
        String channelDescription = context.getString(R.string.common_account_email_channel_description);

        // Set importance to high if HeadsUp is enabled
        int importance = (0 < settings.getHeadsUp()) ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;

        // The group is registered before the channel that is assigned to it.
        mgr.createNotificationChannelGroup(new NotificationChannelGroup(channelGroupId, settings.getNotificationKey()));

        // Build the channel
        NotificationChannel channel = new NotificationChannel(channelId, channelLabel, importance);

        channel.setDescription(channelDescription);
        channel.setGroup(channelGroupId);
        channel.setShowBadge(true);

        if (settings.isVibrateEnabled()) {
            channel.enableVibration(true);
            channel.setVibrationPattern(buildVibrationPattern(settings.getVibrateCount()));
        }

        if (settings.isLedEnabled()) {
            channel.enableLights(true);
            channel.setLightColor(settings.getLedColor());
        }

        if (settings.isSoundEnabled()) {
            AudioAttributes.Builder aBuilder = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION);
            channel.setSound(settings.getSoundFileUri(), aBuilder.build());
        } else {
            channel.setSound(null, null);
        }

        createChannel(mgr, channel);
    }

    /**
     * Builds the snooze channel at version 2 only when no channel with its id exists. The channel
     * has default importance and no group. When the snooze account has no settings, only label,
     * description and badge are set.
     */
    static void createSnoozeChannel(Context context, AccountDetailsCache accountDetails) {
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != mgr) {
            int channelVersion = CHANNEL_VERSION_2;

            Logger.info("NOTIF", "Checking whether to create Snooze channel(version:%d)", channelVersion);
            long accountId = PimNotifications.getSnoozeAccountId(context);

            String channelId = getSnoozeChannelId(context, accountId, channelVersion);
            if (null == mgr.getNotificationChannel(channelId)) {
                Logger.info("NOTIF", "Creating Snooze channel(version:%d)", channelVersion);

                AccountNotificationSettings settings = accountDetails.getAccountDetails(accountId);
                String channelLabel = context.getString(R.string.snooze_notification_channel_name);
                String channelDescription = context.getString(R.string.snooze_notification_channel_description);

                NotificationChannel channel = new NotificationChannel(channelId, channelLabel, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(channelDescription);
                channel.setShowBadge(true);

                if (null != settings) {
                    if (settings.isVibrateEnabled()) {
                        channel.enableVibration(true);
                        channel.setVibrationPattern(buildVibrationPattern(settings.getVibrateCount()));
                    }

                    if (settings.isLedEnabled()) {
                        channel.enableLights(true);
                        channel.setLightColor(settings.getLedColor());
                    }

                    AudioAttributes.Builder aBuilder = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION);
                    // Unlike createEmailAccountChannel, the sound is set from settings without
                    // checking isSoundEnabled.
                    channel.setSound(settings.getSoundFileUri(), aBuilder.build());
                }
                createChannel(mgr, channel);
            }
        }
    }

    // An initial 500ms pause, then a 1000ms vibration and a 500ms pause per count
    private static long[] buildVibrationPattern(int vibrateCount) {
        // The pattern has 2 * vibrateCount + 1 entries. For example, a count of 2 gives [500,
        // 1000, 500, 1000, 500], and a count of 0 gives just [500].
        long[] vibrationPattern = new long[(2 * vibrateCount) + 1];
        int next = 0;
        vibrationPattern[next++] = 500;
        for (int i=0;i< vibrateCount;i++) {
            vibrationPattern[next++] = 1000;
            vibrationPattern[next++] = 500;
        }
        return vibrationPattern;
    }

    /** The channel of an account's messages, at the channel version in use. */
    public static String getAccountChannelId(Context context, long accountId) {
        // Before upgradeChannels has saved a version, this reads -1 and returns the unversioned
        // id.
        return getChannelId(context, accountId, getChannelVersion(context));
    }

    /** True when the channel exists and the user has not turned it off. */
    public static boolean isChannelEnabled(Context context, String channelId) {
        NotificationChannel channel = context.getSystemService(NotificationManager.class).getNotificationChannel(channelId);
        return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * The snooze check comes first, so the snooze account gets the snooze format at every version.
     * After that, a negative version selects the unversioned id and a null context yields null.
     * For example, version 2 and account 7 fill the versioned resource format with "2" and "7".
     */
    static String getChannelId(Context context, long accountId, int channelVersion) {
        String channelId;

        //handle snooze as special case
        if (accountId == PimNotifications.getSnoozeAccountId(context)) {
            channelId = getSnoozeChannelId(context, accountId, channelVersion);
        } else  if (channelVersion < 0) {
            channelId = getLegacyEmailChannelId(context, accountId);
        } else if (null != context) {
             channelId = context.getString(R.string.common_account_email_channel_id_versioned, Integer.toString(channelVersion), Long.toString(accountId));
        } else {
            channelId = null;
        }
        return channelId;
    }

    /**
     * Same choice as getChannelId without the snooze case: negative means unversioned, a null
     * context means null, and otherwise the versioned format is filled with version and alert id.
     */
    public static String getCustomAlertChannelId(Context context, long customAlertId, int channelVersion) {
        if (channelVersion < 0) {
            return getLegacyCustomAlertChannelId(context, customAlertId);
        } else if (null != context) {
            return context.getString(R.string.hub_custom_alerts_channel_id_format_versioned, Integer.toString(channelVersion), Long.toString(customAlertId));
        } else {
            return null;
        }
    }

    /**
     * A negative version gives the unversioned snooze id; otherwise the version and account id
     * fill the versioned format.
     */
    private static String getSnoozeChannelId(Context context, long accountId, int channelVersion) {
        if (channelVersion < 0) {
            return getLegacySnoozeChannelId(context, accountId);
        } else if (null != context) {
            return context.getString(R.string.snooze_notification_channel_id_versioned_fmt, Integer.toString(channelVersion), Long.toString(accountId));
        } else {
            return null;
        }
    }

    /**
     * Returns -1 until saveChannelVersion has run.
     */
    static int getChannelVersion(Context context) {
        int version = getDefaultPreferences(context)
            .getInt(CHANNEL_ID_VERSION_KEY, -1);

        return version;
    }

    /**
     * Looks up the message row whose entity_uri equals entityUri and returns the conversation URI
     * from its first row. It returns null when no row matches or the query returns no cursor.
     */
    static String getConversationUri(String tag, Context context, String entityUri) {
        String result = null;
        try (Cursor c = context.getContentResolver().query(AttachmentContract2.MessageUris.CONTENT_URI,
            CONVERSATION_URI_PROJECTION,
            "entity_uri = ?",
            new String[] {entityUri}, null)) {
            if (null != c) {
                if (c.moveToFirst()) {
                    result = c.getString(c.getColumnIndex("conversation_entity_uri"));
                    Logger.verbose(tag, "getConversationUri: %s -> %s", entityUri, result);
                }
            } else {
                Logger.error(tag, "getConversationUri failed to retrieve message details");
            }
        }
        return result;
    }

    /**
     * When nothing is stored, the default is the prompt value's resource string; DeleteDialogs
     * maps the string to a mode.
     */
    private static DeleteOnMode getDeleteOnPreference(Context context) {
        SharedPreferences preferences = getDefaultPreferences(context);
        Resources res = context.getResources();
        String deleteOn = preferences.getString(res.getString(R.string.pref_key_delete_on),
            res.getString(R.string.pref_key_delete_on_prompt));
        return DeleteDialogs.getDeleteOnMode(context, deleteOn);
    }

    /**
     * Each account has its own preferences file, named by the account id in decimal.
     */
    public static SharedPreferences getAccountPreferences(Context context, long accountId) {
        return context.getSharedPreferences(String.valueOf(accountId), Context.MODE_MULTI_PROCESS);
    }

    /**
     * Same file name as the platform's default shared preferences for the package.
     */
    public static SharedPreferences getDefaultPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Importance is high when headsUp is nonzero, the alert is level one, or it is intrusive.
     * Lights are set only for a nonzero color, and vibration only for a positive count. Level-one
     * alerts use alarm audio usage; all others use notification usage.
     */
    private static NotificationChannel buildCustomAlertChannel(NotificationValue notificationValue, String channelId, String channelGroupId, String channelName) {
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        if ((notificationValue.headsUp != 0)|| notificationValue.isLevelOne || notificationValue.intrusive) {
            importance = NotificationManager.IMPORTANCE_HIGH;
        }

        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        if (notificationValue.ledColor != 0) {
            channel.setLightColor(notificationValue.ledColor);
            channel.enableLights(true);
        }

        if (notificationValue.vibrate > 0) {
            channel.setVibrationPattern(buildVibrationPattern(notificationValue.vibrate));
            channel.enableVibration(true);
        }

        AudioAttributes.Builder aBuilder = new AudioAttributes.Builder();
        aBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
        if (notificationValue.isLevelOne) {
            aBuilder.setUsage(AudioAttributes.USAGE_ALARM);
        } else {
            aBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
        }

        channel.setSound(Uri.parse(notificationValue.notificationUri), aBuilder.build());
        channel.setGroup(channelGroupId);

        return channel;
    }

    /**
     * Unversioned counterpart of getChannelId, with the same snooze routing and the same null
     * result for a null context.
     */
    @Deprecated
    private static String getLegacyEmailChannelId(Context context, long accountId) {
        String channelId;

        //handle snooze as special case
        if (accountId == PimNotifications.getSnoozeAccountId(context)) {
            channelId = getLegacySnoozeChannelId(context, accountId);
        } else if (null != context) {
            channelId = context.getString(R.string.common_account_email_channel_id, Long.toString(accountId));
        } else {
            channelId = null;
        }
        return channelId;
    }

    @Deprecated
    private static String getLegacyCustomAlertChannelId(Context context, long customAlertId) {
        if (null != context) {
            return context.getString(R.string.hub_custom_alerts_channel_id_format, Long.toString(customAlertId));
        } else {
            return null;
        }
    }

    @Deprecated
    private static String getLegacySnoozeChannelId(Context context, long accountId) {
        if (null != context) {
            return context.getString(R.string.snooze_notification_channel_id_fmt, Long.toString(accountId));
        } else {
            return null;
        }
    }

    /**
     * Enabled when either flag is on; both default to true, so an account with no stored values
     * counts as enabled.
     */
    static boolean isAccountNotificationEnabled(Context context, long accountId) {
        SharedPreferences prefs = getAccountPreferences(context, accountId);
        boolean isHubEnabled = isShowInHub(context, prefs);
        boolean isSeparate = isShowSeparate(context, prefs);

        return isHubEnabled || isSeparate;
    }

    /**
     * Confirmation is needed when the delete-on mode is prompt or the confirm preference is on,
     * and that preference defaults to true.
     */
    public static boolean shouldConfirmDelete(Context context) {
        return ((isDeletePromptMode(context))
            || (isDeleteMessageConfirmEnabled(context)));
    }

    static boolean isConversationModeEnabled(Context context) {
        SharedPreferences preferences = getDefaultPreferences(context);
        Resources res = context.getResources();
        // Defaults to true when unset.
        return preferences.getBoolean(res.getString(R.string.pref_key_conv_mode), true);
    }

    public static boolean isDeleteMessageConfirmEnabled(Context context) {
        SharedPreferences preferences = getDefaultPreferences(context);
        Resources res = context.getResources();
        // Defaults to true when unset.
        return preferences.getBoolean(res.getString(R.string.pref_key_del_mess_confirm), true);

    }

    public static boolean isDeletePromptMode(Context context) {
        DeleteOnMode mode = getDeleteOnPreference(context);
        return (DeleteOnMode.PROMPT == mode);
    }

    /**
     * A null intent gives false. Otherwise the result is true when the intent's package is this
     * app or its action is the fixed launch-account-view action; TextUtils.equals treats two nulls
     * as equal.
     */
    static boolean isLaunchAccountViewIntent(Context context, Intent intent) {
        return (null != intent) &&
            (TextUtils.equals(intent.getPackage(), context.getPackageName()) ||
                TextUtils.equals(intent.getAction(), "com.garrobex.intent.action.PIM_LAUNCH_ACCOUNT_VIEW"));
    }



    /**
     * A stored version below 1, including -1 when none is saved, migrates both sound stores and
     * deletes unversioned ids. Below 2 it then migrates custom alert sounds and deletes version 1
     * ids. For example, -1 runs both blocks, 1 runs only the second, and 2 only logs. Copies of
     * accounts are passed because deleteExpiredChannels adds the snooze id to the set it receives.
     */
    static void upgradeChannels(Context context, Set<Long> accounts) {
        int channelVersion = getChannelVersion(context);
        if (channelVersion < CHANNEL_VERSION_2) {
            Logger.info("NOTIF", "Upgrading NotificationChannels from version:%d to version:%d",
                channelVersion, CHANNEL_VERSION_2);

            // if a certain channelVersion exists, but isn't the current,
            // then migrate and delete(expired) previous

            if (channelVersion < CHANNEL_VERSION_1) {
                migrateAccountsToDefaultRingtone(context);
                deleteExpiredChannels(context, new HashSet<>(accounts), -1);
            }
            if (channelVersion < CHANNEL_VERSION_2) {
                migrateAnalyticsRingtone(context);
                deleteExpiredChannels(context, new HashSet<>(accounts), CHANNEL_VERSION_1);
            }

            // Saved even when a migration step only logged a failure, so the upgrade does not run
            // again.
            saveChannelVersion(context);
        } else {
            Logger.info("NOTIF", "NotificationChannels version:%d does not require an update", channelVersion, CHANNEL_VERSION_2);
        }
    }

}
