package com.garrobex.hub.notifications;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import notify.account.AccountDetailsCache;
import app.notifications.action.ActionDetails;
import app.notifications.action.CancelUndoableAction;
import app.notifications.action.StartUndoableAction;
import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.hub.R;
import com.garrobex.hub.notifications.datastore.NotificationDataStore;
import com.garrobex.hub.perspective.AllAccountsUnreadCounter;
import com.garrobex.hub.perspective.SplatMessage;
import com.garrobex.hub.settings.SettingsPreferences;
import com.garrobex.hub.ui.DeleteIntentActivity;
import com.garrobex.hub.ui.PromptInstallAppActivity;
import com.garrobex.hub.ui.PromptPermissionsAppActivity;
import com.garrobex.hub.ui.QuickResponseIntentService;
import com.garrobex.menu.RequestedItem;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import app.log.Logger;
import app.log.NotificationHelper;
import app.log.PendingIntentFlags;
import app.notifications.NotificationController;
import app.notification.actions.MenuBuilder;
import app.notification.actions.NotificationAction;
import provider.DataGraphContract;
import provider.DataGraphUris;
import pim.notification.PimNotifications;
import app.bootstrap.DeleteDialogs;
import app.bootstrap.PackageUtils;
import utils.ProcessUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class NotificationCoordinator {
    private final NotificationDataStore dataStore;
    private final AccountDetailsCache accountStore;
    private final NotificationDetailBuilder detailBuilder;
    private long lastBeepTime = 0;
    static final String[] entityUriProjection = new String[] { "entity_uri" };
    static final String[] stateProjection = new String[] {"state"};
    SettingsPreferences settings;

    NotificationCoordinator(final AccountDetailsCache accountStore,
                            final NotificationDataStore dataStore,
                            final NotificationDetailBuilder detailBuilder) {
        this.accountStore = accountStore;
        this.dataStore = dataStore;
        this.detailBuilder = detailBuilder;
        settings = new SettingsPreferences(NotificationService.getAppContext());
        // Restores the beep time, so the 30 second beep window carries over a process restart. 0
        // means never beeped, so the window counts as expired.
        loadLastBeepTime();
        Logger.debug("NOTIF", "NotificationCoordinator ctor, mLastTimeBeepedOrBonked WAS: %d", lastBeepTime);
    }

    NotificationCoordinator(final AccountDetailsCache accountStore,
                            final NotificationDataStore dataStore) {
        this(accountStore, dataStore, new NotificationDetailBuilder(accountStore, dataStore));
    }

    void cleanupAccountNotifications(final long accountId, final boolean refreshUnreadCount) {
        Logger.info("NOTIF", "cleanupNotificationsForAccount with accountId=%d", accountId);

        if (refreshUnreadCount) {
            refreshAccountNotifications(accountId);
        }
        final Context context = NotificationService.getAppContext();

        // The ids of notifications with pending undoable actions are passed along with the
        // account. Each returned id is cancelled in the system; null or empty means nothing to
        // cancel.
        final List<Integer> notificationIds = dataStore.deleteNotificationsForAccount(
                accountId,
                true,
                NotificationCoordinator.pendingUndoableActions.keySet());

        if (notificationIds != null && !notificationIds.isEmpty()) {
            Logger.info("NOTIF", "Removing %d notification(s)", notificationIds.size());

            for (Integer notificationId : notificationIds) {
                cancelSystemNotification(notificationId);
            }
        }
        if (refreshUnreadCount) {
            PimNotifications.updateSplatForProfile(
                    context,
                    accountId,
                    ProfileManager.getCurrentProfile(context),
                    false);
        }
    }

    void clearAllAccountNotifications(final long accountId) {
        clearAccountNotifications(accountId, false, true);
    }

    void clearAccountNotificationsOptional(final long accountId, final boolean excludeLevel1) {
        clearAccountNotifications(accountId, excludeLevel1, false);
    }

    private IntentAction resolveIntent(final NotificationDetails notificationDetails,
                                       final Intent intent, PendingIntent secondaryIntent) {
        if (intent == null) {
            return null;
        }

        final String intentAction = intent.getAction();
        // Snooze intents are redirected to the snooze activity. Delete intents go to
        // DeleteIntentActivity as a service start, but only when no PendingIntent came with the
        // action; otherwise they fall through to the meeting check below.
        if ("com.garrobex.action.Snooze".equals(intentAction)) {
            return hijackSnoozeIntent(notificationDetails, intent);
        } else if ("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE".equals(intentAction)) {
            if(secondaryIntent == null) {
                final Intent deleteIntent = DeleteIntentActivity.buildDeleteIntent(NotificationService.getAppContext(), intent);
                return new IntentAction(deleteIntent, true);
            }
        }

        // Meeting messages may need to be routed to our calendar
        final String effectiveMimeType =  notificationDetails.getMimeType();
        if ("vnd.android.cursor.item/vnd.bb.meeting-message".equals(effectiveMimeType)) {
            final IntentAction hijackedIntent = hijackMeetingIntent(notificationDetails, intent);
            if (hijackedIntent != null) {
                return hijackedIntent;
            }
        }

        return null;
    }

    private void repostNotificationById(final int notificationId) {
        final NotificationDetails notificationDetails = detailBuilder.getNotificationById(notificationId);
        if (notificationDetails == null) {
            Logger.warn("NOTIF", "Could not find notification id=%d (may have been cancelled after the original message was deleted or moved)", notificationId);
            return;
        }

        notificationDetails.setRepost(true);
        postNotificationDetails(notificationDetails);
    }

    private IntentAction hijackMeetingIntent(final NotificationDetails notificationDetails,
            final Intent intent) {
        final Context context = NotificationService.getAppContext();
        // Only a non-summary notification whose intent would open the account view is rerouted.
        // Any other meeting intent, or a null result below, runs unchanged.
        if (!notificationDetails.isSummary()
                && NotificationChannelHelper.isLaunchAccountViewIntent(context, intent)) {
            Logger.logIntent("NOTIF", intent, "Hijacking meeting message intent...");

            final ProfileValue currentProfile = ProfileManager.getCurrentProfile(context);
            final RequestedItem requestedItem = new RequestedItem(
                    Uri.parse(notificationDetails.getMessageUri()),
                    notificationDetails.getMimeType(),
                    4226L,
                    notificationDetails.getAccountId(),
                    currentProfile);

            if (!PackageUtils.isPackageInstalled(context, "com.garrobex.calendar")) {
                Logger.debug("NOTIF", "Our Calendar isn't installed");
                return hijackInstallIntent(context, requestedItem);
            } else {
                Logger.debug("NOTIF", "Our Calendar is installed, regenerate the menus");
                return hijackCalendarIntent(context, notificationDetails, currentProfile);
            }
        }
        return null;
    }

    private IntentAction hijackSnoozeIntent(final NotificationDetails notificationDetails,
            final Intent intent) {
        final String intentAction = intent.getAction();
        Logger.logIntent("NOTIF", intent, "Hijacking %s intent...", intentAction);

        final Context context = NotificationService.getAppContext();
        // Works on a copy, so the notification's stored intent keeps its original data and
        // component.
        final Intent snoozeIntent = new Intent(intent);

        // In conversation mode a message URI is swapped for its conversation URI. An item that is
        // already a conversation, or a lookup that returns null or empty, keeps its original data.
        if (NotificationChannelHelper.isConversationModeEnabled(context)
                && !"vnd.android-dir/mms-sms-conversation".equals(notificationDetails.getMimeType())) {
            final String uriString = intent.getDataString();
            final String conversationUri = NotificationChannelHelper.getConversationUri(
                    "NOTIF", context, uriString);
            if (conversationUri != null && !conversationUri.isEmpty()) {
                Logger.debug("NOTIF", "Converting a message %1$s into a conversation %1$s",
                        intentAction);
                snoozeIntent.setData(Uri.parse(conversationUri));
            }
        }

        // Route the intent to the snooze activity
        final ComponentName componentName = new ComponentName("com.garrobex.hub",
                "com.garrobex.hub.notifications.NotificationActivityForSnooze");
        snoozeIntent.setComponent(componentName);

        final CharSequence snoozeSubtitle = buildSnoozeSubtitle(notificationDetails);
        snoozeIntent.putExtra("com.garrobex.intent.extra.SNOOZE_SUBTITLE",
                snoozeSubtitle);

        Logger.logIntent("NOTIF", snoozeIntent, "...hijacked %s intent", intentAction);
        // false means the snooze activity is started as an activity, not a service.
        return new IntentAction(snoozeIntent, false);
    }

    private CharSequence buildSnoozeSubtitle(final NotificationDetails notificationDetails) {
        final NotificationContentBuilder builder = new NotificationContentBuilder(notificationDetails);
        final SpannableString subject = new SpannableString(builder.title);
        // Title at 1.2x size, text in bold, joined by a newline.
        subject.setSpan(new RelativeSizeSpan(1.2f), 0, builder.title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        final SpannableString content = new SpannableString(builder.text);
        content.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return TextUtils.concat(subject, "\n", content);
    }

    private void sendOriginalAction(final int notificationId, final boolean startAsService, final int actionId) {
        Logger.debug("NOTIF",
                "Skipping undo and sending the intent for the original action: notificationID=%d, startAsService=%s, actionId=%d",
                notificationId, startAsService, actionId);
        try {
            final PendingIntent clickIntent = createActionPendingIntent(
                    notificationId,
                    startAsService,
                    actionId,
                    false);
            clickIntent.send();
            Logger.debug("NOTIF", "Sent the intent");
        } catch (PendingIntent.CanceledException e) {
            Logger.warn("NOTIF", "Sending the intent was cancelled: " + e);
        }
    }

    private IntentAction hijackInstallIntent(final Context context,
            final RequestedItem requestedItem) {
        final Intent installIntent = PromptInstallAppActivity.createCalendarInstallIntent(
                context, requestedItem);
        if (installIntent != null) {
            installIntent.putExtra(
                    "com.garrobex.intent.extra.CLEAR_NOTIFICATION_WHEN_RUNNING_ACTION",
                    false);
            Logger.logIntent("NOTIF", installIntent, "...hijacked meeting message intent (startAsService=%b)", Boolean.FALSE);
            return new IntentAction(installIntent, false);
        }
        Logger.error("NOTIF", "Prompt for calendar install intent was null, NOT hijacking");
        return null;
    }

    private IntentAction hijackCalendarIntent(Context context, NotificationDetails notificationDetails, ProfileValue currentProfile) {
        // The cached menu list is dropped first, so MenuBuilder rebuilds the actions against the
        // calendar as it is now, not as it was when the notification was posted.
        dataStore.deleteMenuList(notificationDetails.getNotificationId());

        final MenuBuilder menuBuilder = new MenuBuilder(dataStore, notificationDetails.getNotificationId(), false, notificationDetails.getNotificationMimeType());
        final NotificationAction action = menuBuilder.build(notificationDetails.getEffectiveMimeType(), notificationDetails.getMessageUri(), 16, notificationDetails.getAccountId());
        Intent eventIntent;
        boolean startAsService = false;
        // If the rebuilt menu still has no launch intent, or still only opens the account view,
        // the calendar is taken as not yet usable and the user is prompted for calendar
        // permissions.
        if (action == null || action.getLaunchIntent() == null
                || NotificationChannelHelper.isLaunchAccountViewIntent(context, action.getLaunchIntent())) {
            Logger.debug("NOTIF", "It looks like we need to prompt for calendar permissions");
            eventIntent = PromptPermissionsAppActivity.createCalendarPermissionIntent(context, currentProfile);
            if (eventIntent != null) {
                // This extra makes ActionTarget keep the notification after the prompt runs. When
                // the intent is null the meeting intent is not rerouted at all.
                eventIntent.putExtra("com.garrobex.intent.extra.CLEAR_NOTIFICATION_WHEN_RUNNING_ACTION", false);
            } else {
                Logger.error("NOTIF", "Prompt for calendar permissions intent was null, NOT hijacking");
                return null;
            }
        } else {
            Logger.debug("NOTIF", "It looks like our calendar is ready now, we'll use the new intent");
            eventIntent = action.getLaunchIntent();
            startAsService = action.isLaunchAsService();
        }

        Logger.logIntent("NOTIF", eventIntent, "...hijacked meeting message intent (startAsService=%b)", startAsService);

        return new IntentAction(eventIntent, startAsService);
    }

    private void updateUnreadState(Context context, NotificationDetails notificationDetails, ProfileValue profile) {
        final long accountId = notificationDetails.getAccountId();
        dataStore.deleteNotification(notificationDetails.getNotificationId());

        // Runs only once the account has no summary left. The splat call passes true only when no
        // non-email notifications remain either.
        if (dataStore.countSummaryNotifications(accountId) == 0) {
            if (dataStore.countThirdPartyNotifications() == 0L) {
                PimNotifications.updateSplatForProfile(context, accountId, profile, true);
            } else {
                PimNotifications.updateSplatForProfile(context, accountId, profile, false);
            }
        }
    }

    private void clearMessageNotification(Context context, NotificationDetails notificationDetails, ProfileValue currentProfile) {
        final long accountId = notificationDetails.getAccountId();

        cancelSystemNotification(notificationDetails.getNotificationId());

        // This newer user action replaces any pending undo. repostPreviousItem=false keeps the
        // cancelled undo from bringing the old notification back.
        if (pendingUndoableActions.containsKey(notificationDetails.getNotificationId())) {
            Logger.info("NOTIF",
                    "Cancel pending undoable action for notification with id:%d (this more recent user action takes precedence)",
                    notificationDetails.getNotificationId());
            cancelUndoableAction(notificationDetails.getNotificationId(), false);
        }

        // Order: delete the record, then refresh the summary, then fill any freed slot. Reversing
        // this would count the deleted item in the summary.
        dataStore.deleteNotification(notificationDetails.getNotificationId());
        updateSummaryNotification(accountId, notificationDetails.getNotificationMimeType());
        removeAndRepost();

        if (dataStore.countSummaryNotifications(accountId) == 0) {
            PimNotifications.updateSplatForProfile(context, accountId, currentProfile, false);
        }
    }

    static final class UndoableAction {
        final int notificationId;
        final boolean startAsService;
        final int actionId;
        // Whether the undoable action is a delete
        final boolean removeOnTrigger;
        final long accountId;

        UndoableAction(int notificationId, boolean startAsService, int actionId,
                boolean removeOnTrigger, long accountId) {
            this.notificationId = notificationId;
            this.startAsService = startAsService;
            this.actionId = actionId;
            this.removeOnTrigger = removeOnTrigger;
            this.accountId = accountId;
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT,
                    "{ not#=%d, svc?=%s, act#=%d, tod?=%s, aid#=%d }",
                    notificationId,
                    startAsService,
                    actionId,
                    removeOnTrigger,
                    accountId);
        }
    }

    static Map<Integer, UndoableAction> pendingUndoableActions = new ConcurrentHashMap<>();

    void startUndoableActionFromNotification(final StartUndoableAction undoableAction) {
        Logger.verbose("NOTIF", "startUndoableActionFromNotification Original action details: %s", undoableAction);

        final Context context = NotificationService.getAppContext();
        final Resources resources = context.getResources();

        final int notificationId = undoableAction.notificationId;
        final boolean startAsService = undoableAction.startAsService;
        final int actionId = undoableAction.originalActionId;

        // When undo is skipped, the original action is sent at once with undoable actions
        // disallowed. This way it runs directly instead of starting another undo.
        if (undoableAction.checkSkipUndo(context)) {
            sendOriginalAction(notificationId, startAsService, actionId);
            return;
        }

        final Intent cancelUndoableActionIntent = CancelUndoableAction.createIntent(context,
                notificationId);
        final String undoLabel = resources.getString(R.string.undo_action,
                undoableAction.originalLabel);
        final NotificationDetails notificationDetails = prepareUndoableDetails(undoableAction,
                notificationId, cancelUndoableActionIntent, undoLabel);

        if (notificationDetails == null) return;

        // Order matters. The undo notification is posted first, the pending entry is recorded
        // next, and the alarm is armed last. If the details are gone (null above), nothing is
        // posted, recorded or scheduled.
        postNotificationDetails(notificationDetails);

        addPendingAction(undoableAction, notificationId, startAsService, actionId, notificationDetails);

        scheduleUndoableAlarm(undoableAction, context, notificationId, startAsService, actionId);
    }


    void cancelUndoableActionFromNotification(final CancelUndoableAction cancelUndoableAction) {
        Logger.verbose("NOTIF", "cancelUndoableActionFromNotification Original action details: %s", cancelUndoableAction);
        final int notificationId = cancelUndoableAction.notificationId;
        cancelUndoableAction(
                notificationId,
                true);
    }

    void repostAllNotifications(boolean clearCachedMenuLists) {
        Logger.debug("NOTIF", "repostAllNotificationsToSystem(clearCachedMenuLists=%b)", clearCachedMenuLists);
        if (clearCachedMenuLists) {
            dataStore.deleteAllMenuLists();
        }
        // Everything is marked unposted and reposted into free slots. Then each account that
        // received a notification gets its summary rebuilt.
        dataStore.markAllUnposted();
        final Map<Long, String> accounts = removeAndRepost();
        if (accounts != null) {
            for (Map.Entry<Long, String> account : accounts.entrySet()) {
                updateSummaryNotification(account.getKey(), account.getValue());
            }
        }
    }

    boolean isBeepWindowExpired() {
        // abs means a clock set backwards by more than 30 seconds also counts as expired, not as
        // still inside the window. 30 * 1000 is the 30 second window in milliseconds.
        final long timeSinceLastBeep = System.currentTimeMillis() - lastBeepTime;
        return Math.abs(timeSinceLastBeep) > (30 * 1000);
    }

    @SuppressLint("ApplySharedPref")
    void recordBeepTime() {
        lastBeepTime = System.currentTimeMillis();
        SharedPreferences sharedPrefs = NotificationService.getAppContext().getSharedPreferences(
                "com.garrobex.hub.notifications_preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong("mLastTimeBeepedOrBonked", lastBeepTime);
        // commit writes synchronously, so the beep time is stored before returning.
        // loadLastBeepTime reads it back under the same file and key name.
        editor.commit();
    }

    void restartNotifications(final boolean onReboot) {
        Logger.info("NOTIF", "restartNotifications - reboot:%b", onReboot);
        final Context context = NotificationService.getAppContext();
        if (onReboot) {
            cleanupAfterReboot(context);
        }
        final HashMap<Long, Boolean> accounts = dataStore.getAccountSuspendStates();
        NotificationChannelHelper.upgradeChannels(context, accounts.keySet());
        for (Map.Entry<Long, Boolean> entry : accounts.entrySet()) {
            final Long accountId = entry.getKey();
            final boolean isSuspended = entry.getValue();
            // Suspended accounts are resumed with their notifications dropped. Accounts whose
            // channel is disabled are also dropped. Channels are upgraded before per-account
            // channels are created.
            if (isSuspended) {
                dataStore.setAccountSuspended(accountId, false);
                cleanupAccountNotifications(accountId, false);
            } else if (!NotificationChannelHelper.isAccountNotificationEnabled(context, accountId)) {
                cleanupAccountNotifications(accountId, false);
            }
            NotificationChannelHelper.createAccountChannelIfNeeded(context, accountId, accountStore);
        }
        NotificationChannelHelper.createSnoozeChannel(context, accountStore);
        repostAllNotifications(true);
    }

    void loadLastBeepTime() {
        final Context context = NotificationService.getAppContext();
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "com.garrobex.hub.notifications_preferences",
                Context.MODE_PRIVATE);
        lastBeepTime = sharedPrefs.getLong("mLastTimeBeepedOrBonked", 0);
    }

    private static void ensureNotificationManager() {
        // The manager is fetched lazily and cached statically. If it is null, it is fetched again
        // on the next call.
        if (systemNotificationManager == null) {
            Context context = NotificationService.getAppContext();
            systemNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    private static NotificationManager systemNotificationManager;

    /**
     * This method adds the Notification to the system Notifications list
     */
    private static void postSystemNotification(final int notificationId, final Notification notification) {
        ensureNotificationManager();
        if (systemNotificationManager != null) {
            systemNotificationManager.notify(notificationId, notification);
        } else {
            Logger.error("NOTIF", "Couldn't get System Notification Manager");
        }
    }

    private int countUnreadMessages() {
        List<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("vnd.android.cursor.dir/vnd.blackberry.callGroup");
        mimeTypes.add("vnd.android.cursor.item/vnd.bb.email-message");

        ContentQuery query = AllAccountsUnreadCounter.buildUnreadQuery(settings, accountStore.getCachedAccountIds(), mimeTypes);

        Context context = NotificationService.getAppContext();
        Uri rootUri = DataGraphUris.withDataGraphAuthority(app.datagraph.DataGraphUris.ENTITY_URI);
        try(Cursor countCursor = context.getContentResolver().query(
                rootUri,
                query.getProjection(),
                query.getSelection(),
                query.getSelectionArgs(),
                query.getSortOrder())){
            int sum = 0;
            if(countCursor != null){
                int sumIndex = countCursor.getColumnIndex("SUM(secondary_count)");
                while(sumIndex > 0 && countCursor.moveToNext()){
                    int columnValue = countCursor.getInt(sumIndex);
                    sum += columnValue;
                }
            }
            return sum;
        }
    }

    void updateSummaryNotification(final long accountId, final String mimeType) {
        // Fix up the summary notification for this account
        Logger.info("NOTIF", "updateSummaryNotificationForAccount with accountId=%d, mimeType=%s", accountId, mimeType);
        final NotificationDetails summary = detailBuilder.getAccountSummary(accountId);
        final int unpostedCount;
        final SummaryDetailBuilder builder;
        if ("vnd.bb.notification/vnd.bb.notification-expired-snooze".equals(mimeType)) {
            unpostedCount = dataStore.countNotificationsForAccount(accountId, false);
            builder = new SnoozeSummaryDetailBuilder(accountStore, dataStore);
        } else {
            unpostedCount = dataStore.countNotificationsForAccount(accountId, true);
            builder = new SummaryDetailBuilder(accountStore, dataStore);
        }

        // More than one item gives a summary, and zero removes it. With exactly one, any existing
        // summary is left as it is. Expired snoozes are counted with false, all others with true.
        if (unpostedCount > 1) {
            postSummaryNotification(accountId, mimeType, unpostedCount, summary, builder);

        } else if  (unpostedCount == 0) {
            removeGroupSummary(accountId, unpostedCount, summary);
        }
    }

    void updateExpiredSnoozeSummary(Context context) {
        updateSummaryNotification(PimNotifications.getSnoozeAccountId(context), "vnd.bb.notification/vnd.bb.notification-expired-snooze");
    }

    void handleNotificationDelete(final int notificationId) {
        Logger.info("NOTIF", "handleDeleteNotification with notificationId=%d", notificationId);

        final NotificationDetails notificationDetails = detailBuilder.getNotificationById(notificationId);
        if (notificationDetails != null) {
            Logger.info("NOTIF", "handleDeleteNotification group summary: %s", notificationDetails.isSummary());
            if (!notificationDetails.isSummary()) {
                handleSingleNotificationDelete(notificationId, notificationDetails);
            } else {
                // Dismissing a group summary commits this account's pending delete-type undos and
                // then drops the rest of the account's notifications.
                triggerGroupUndoableActions(notificationDetails.getAccountId());
            }
        }
    }

    private void handleSingleNotificationDelete(final int notificationId, final NotificationDetails notificationDetails) {
        final Context context = NotificationService.getAppContext();
        final ProfileValue currentProfile = ProfileManager.getCurrentProfile(context);
        final long accountId = notificationDetails.getAccountId();

        updateNotificationState(notificationDetails);

        cancelSystemNotification(notificationId);

        // A swipe during a delete undo window runs the delete now instead of waiting for the
        // alarm. It passes updateSummary=false because the summary is updated below.
        UndoableAction undoableAction = pendingUndoableActions.get(notificationId);
        if (undoableAction != null && undoableAction.removeOnTrigger) {
            Logger.info("NOTIF", "Triggering pending undoable action for notification with id=%d", notificationId);
            runActionFromNotification(
                    notificationId,
                    undoableAction.actionId,
                    undoableAction.startAsService,
                    false,
                    false,
                    null);
        }

        // Counted before the delete. A recount of the oldest notification's badge is only done
        // when more than one notification was on screen.
        final int activeBefore = countActiveNotifications(true, true);

        dataStore.deleteNotification(notificationId);
        updateSummaryNotification(accountId, notificationDetails.getNotificationMimeType());

        if (dataStore.countSummaryNotifications(accountId) == 0) {
            PimNotifications.updateSplatForProfile(context, accountId, currentProfile, false);
        }
        if (activeBefore > 1) {
            repostOldestWithUnread();
        }
    }

    /**
     * Keeps a new notification in the store, whether or not it is posted now.
     */
    void recordNotification(final NotificationDetails details) {
        details.saveTo(dataStore);
    }

    void sendSplatAlert(NotificationDetails details) {
        sendSplatMessage(
                details.getAccountId(),
                details.getMessageState(),
                details.getBody(),
                true);
    }

    void sendSplatUpdate(long accountId, long messageState, String snippet) {
        sendSplatMessage(
                accountId,
                messageState,
                snippet,
                false);
    }

    void postNotificationDetails(final NotificationDetails notificationDetails) {

        // Even a suppressed or null post recounts the unread badge on the oldest notification.
        if (!canPostNotification(notificationDetails)) {
            repostOldestWithUnread();
            return;
        }

        Logger.info("NOTIF", "postNotificationDetailsToSystem with notificationId=%d", notificationDetails.getNotificationId());

        // The record is saved before the ownership check, so non-hub notifications are stored too.
        // For those, only the splat is updated and nothing is posted to the system.
        notificationDetails.saveTo(dataStore);

        if (!notificationDetails.isHubOwned()) {
            PimNotifications.updateSplatForAccount(NotificationService.getAppContext(), notificationDetails.getAccountId(), true);
            return;
        }

        // If this is one of the grouped notifications then we need to update
        // the summary notification as well
        if (!notificationDetails.isSummary() && !notificationDetails.isLevel1()) {
            updateSummaryNotification(notificationDetails.getAccountId(), notificationDetails.getNotificationMimeType());
        }

       if ((!notificationDetails.isSummary()) && (notificationDetails.getTicker() == null)) {
            notificationDetails.getCircleIcon();
        }

        // Unread badge math. The new notification is posted with count 0, and the oldest posted
        // one carries the remainder. For example: 12 unread, 3 already posted and no eviction
        // gives 4 on screen and a diff of 8, so the oldest shows 9 (itself plus 8 not shown).
        // totalPosted is read before posting, which is why 1 is added unless an old notification
        // was evicted to make room.
        final int totalUnread = countUnreadMessages();

        final int totalPosted = countActiveNotifications(true, false);

        //No posted notifications, just update the number directly
        if (totalPosted == 0) {
            Logger.debug("NOTIF", "postNotificationDetailsToSystem: posting notification with initial unread count:%d", totalUnread);
            postNotification(notificationDetails, totalUnread);
        } else {

            boolean limitHit = false;

            if (!notificationDetails.isSummary()) {
                limitHit = makeRoomForNotification(notificationDetails.getAccountId());
                if (limitHit) {
                    Logger.debug("NOTIF", "postNotificationDetailsToSystem: notification limit reached oldest notification removed.");
                }
            }

            // Post the new notification first, then repost the oldest notification
            // with the remaining unread count.
            Logger.debug("NOTIF", "postNotificationDetailsToSystem: posting new notification to replace cycled notification");
            postNotification(notificationDetails, 0);

            final int totalNotifications = (limitHit ? totalPosted : totalPosted + 1);

            Logger.debug("NOTIF", "postNotificationDetailsToSystem: Calculating unread count Total unread:%d, total posted:%d", totalUnread, totalNotifications);
            final int unreadDiff = totalUnread - totalNotifications;

            if(unreadDiff > 0) {
                Logger.debug("NOTIF", "postNotificationDetailsToSystem: reposting oldest notification with adjusted unread count %d", unreadDiff);
                repostOldestNotification(unreadDiff);
            } else {
                Logger.debug("NOTIF", "postNotificationDetailsToSystem: NOT reposting oldestnotification total unread count matches posted count");
            }
        }
    }

    /**
     *  Posts unposted notifications into the open system notification slots.
     *
     *  @return a Map<Long, String> containing the accountIds and MimeTypes of any
     *  groups for which Summary notifications need to be updated after this operation.
     */
    @SuppressLint({"UseSparseArrays"})
    Map<Long, String> removeAndRepost() {
        Logger.debug("NOTIF", "postUnpostedNotifications");

        // Slots left under the 20-notification cap, counting every active notification of this
        // app, summaries included. For example, 14 active leaves 6 slots. Zero or fewer means
        // nothing is posted and an empty map is returned.
        final int open = 20 - countActiveNotifications(false, true);

        if (open > 0) {
            return postUnpostedToOpenSlots(open);
        } else {
            return new HashMap<>();
        }
    }

    class IntentAction {
        final Intent intent;
        final boolean startAsService;

        IntentAction(final Intent intent, final boolean startAsService) {
            this.intent = intent;
            this.startAsService = startAsService;
        }
    }

    void clearNotificationForUri(final String mMsgEntityUri) {
        Logger.info("NOTIF", "clearNotificationFromSystem with mMsgEntityUri=%s", mMsgEntityUri);
        if (TextUtils.isEmpty(mMsgEntityUri)) {
            Logger.warn("NOTIF", "clearNotificationFromSystem called with empty mMsgEntityUri");
            return;
        }

        // For a conversation URI, every message's notification is cleared, and then the
        // conversation URI itself.
        if (mMsgEntityUri.startsWith(DataGraphContract.Conversation.CONTENT_URI.toString())) {
            clearConversationNotifications(mMsgEntityUri);
        }
        clearNotificationByUri(mMsgEntityUri);
    }

    void runActionFromDetails(ActionDetails details) {
        runActionFromNotification(
                details.getNotificationId(),
                details.getActionIndex(),
                details.isStartAsService(),
                details.isUndoable(),
                true,
                details.getPendingIntent()
        );
    }

    void runActionFromNotification(final int notificationId,
                                   final int actionIndex,
                                   final boolean startAsService,
                                   final boolean allowUndoableActions,
                                   final boolean updateSummary,
                                   PendingIntent pendingIntent) {
        Logger.debug("NOTIF", "runActionFromNotification with notificationId=%d, actionId=%d, startAsService=%s, allowUndoable=%s, updateSummary=%s",
            notificationId, actionIndex, startAsService, allowUndoableActions, updateSummary);
        boolean shouldClear = true;

        final NotificationDetails notificationDetails = detailBuilder.getNotificationByIdWithFlag(notificationId, allowUndoableActions);
        if (notificationDetails != null) {
            final ActionTarget action = getActionTarget(actionIndex, notificationDetails);
            Intent contentIntent = action.intent;

            if (contentIntent != null) {
                shouldClear = action.clearOnRun;
                final Context context = NotificationService.getAppContext();
                runActionIntent(startAsService, notificationDetails, context, contentIntent, action.startAsService, pendingIntent);
            } else {
                Logger.error("NOTIF", "runActionFromNotification: no intent!");
            }

            if (shouldClear) {
                clearNotificationAfterAction(notificationId, updateSummary, notificationDetails, NotificationService.getAppContext());
            } else {
                Logger.debug("NOTIF", "Will not clear notification with id %d from the data store", notificationId);
            }
        }
        // The pending undo entry is removed whether or not the details were found or the action
        // ran.
        removePendingAction(notificationId);
    }

    private void clearAccountNotifications(final long accountId,
                                           final boolean ignoreLevel1,
                                           final boolean makeSplatChanged) {

        Logger.info("NOTIF", "clearAllNotificationFromSystem with accountId=%d, excludeLevel1=%b, clearSplat=%b", accountId, ignoreLevel1, makeSplatChanged);
        final Context context = NotificationService.getAppContext();
        final List<NotificationDetails> notificationDetailsList = detailBuilder.getAccountNotifications(accountId);

        if (notificationDetailsList != null) {
            for (final NotificationDetails notificationDetails : notificationDetailsList) {
                final int notificationId = notificationDetails.getNotificationId();
                // Notifications with a pending undo are kept. Level 1 notifications are kept when
                // ignoreLevel1 is set.
                if (NotificationCoordinator.pendingUndoableActions.containsKey(notificationId)) {
                    Logger.info("NOTIF",
                            "NOT clearing notification id=%d has a pending undoable action",
                            notificationId);
                } else if (!(ignoreLevel1 && notificationDetails.isLevel1())) {
                    clearNotificationFromSystem(
                            notificationDetails,
                            makeSplatChanged);
                }
            }

            if (countActiveNotifications(true, true) > 0) {
                final int totalUnread = countUnreadMessages();

                final int totalPosted = countActiveNotifications(true, false);
                Logger.debug("NOTIF", "clearAllNotificationFromSystem: Calculating unread count Total unread:%d, total reposted:%d", totalUnread, totalPosted);
                final int unreadDiff = totalUnread - totalPosted;
                if(totalPosted > 0) {
                    repostOldestNotification(unreadDiff);
                }
            }
        }

        updateExpiredSnoozeSummary(context);

        removeAndRepost();
    }

    private void cleanupAfterReboot(Context context) {
        // After a reboot, non-email notifications are dropped and only the splat is shown for
        // them.
        if (dataStore.countThirdPartyNotifications() > 0L) {
            Logger.info("NOTIF", "Cleaning up notifications for non email following a reboot");
            NotificationController.showSplat(context, ProfileManager.getCurrentProfile(context).serialNumber);
            dataStore.deleteNonEmailNotifications();
        }
    }

    private class ActionTarget {
        final Intent intent;
        final boolean startAsService;
        final boolean clearOnRun;

        ActionTarget(final Intent intent, final boolean startAsService) {
            this.intent = intent;
            this.startAsService = startAsService;
            // A notification is cleared after its action unless the intent carries
            // CLEAR_NOTIFICATION_WHEN_RUNNING_ACTION=false. A missing extra or a null intent both
            // mean "clear".
            this.clearOnRun = intent == null || intent.getBooleanExtra(
                    "com.garrobex.intent.extra.CLEAR_NOTIFICATION_WHEN_RUNNING_ACTION",
                    true);
        }
    }

    static boolean shouldSuppressNotification(final NotificationDetails notificationDetails) {
        final String msgUri = notificationDetails.getMessageUri();
        final long accountId = notificationDetails.getAccountId();

        Logger.debug("NOTIF", "Checking if we should suppress notification for %s on account %d",
                msgUri, accountId);

        // Only non-summary hub notifications with a message URI can be suppressed
        if (!TextUtils.isEmpty(msgUri) && !notificationDetails.isSummary() && notificationDetails.isHubOwned()) {
            final Context context = NotificationService.getAppContext();
            final Resources resources = context.getResources();
            final String whereToShowFiledKey = resources.getString(R.string.pref_key_where_to_show_filed);
            final String showFiledInFolderOnly = resources.getString(R.string.pref_key_show_filed_in_folder_only);

            final SharedPreferences preferences = NotificationChannelHelper.getDefaultPreferences(context);

            // Get the preference for the Show filed messages setting
            final String whereToShowFiled = preferences.getString(whereToShowFiledKey, "");
            // If the Show filed messages setting is "Show Filed Messages in Folder Only" we have to run the filed query
            if (TextUtils.equals(whereToShowFiled, showFiledInFolderOnly)) {
                return isFiledMessageSuppressed(msgUri, accountId, context);
            } else {
                Logger.debug("NOTIF",
                        "hub settings say to show filed messages... Not Suppressing");
                return false;
            }
        } else {
            Logger.debug("NOTIF",
                    "Will not suppress notification (uri:%s summary:%b hubOwned:%b",
                    msgUri, notificationDetails.isSummary(), notificationDetails.isHubOwned());
            return false;
        }
    }

    private void clearConversationNotifications(String mMsgEntityUri) {
        Logger.debug("NOTIF",
                "clearNotificationFromSystem working on conversation %s", mMsgEntityUri);

        final String messageConversationSelection = "conversation_entity_uri = ?";
        final String[] messageConversationSelectionArgs = new String[]
                { mMsgEntityUri };

        // Clear the notification of every message in the conversation
        final ContentResolver contentResolver = NotificationService.getAppContext().getContentResolver();
        try (final Cursor messageCursor = contentResolver.query(
                DataGraphContract.Message.CONTENT_URI,
                entityUriProjection,
                messageConversationSelection, messageConversationSelectionArgs,
                null)) {

            if (messageCursor != null) {
                while (messageCursor.moveToNext()) {
                    final String messageUri = messageCursor.getString(
                            messageCursor.getColumnIndex("entity_uri"));
                    if (!TextUtils.isEmpty(messageUri)) {
                        Logger.debug("NOTIF",
                                "clearNotificationFromSystem working on message %s", messageUri);
                        clearNotificationByUri(messageUri);
                    }
                }
            } else {
                Logger.warn("NOTIF",
                        "clearNotificationFromSystem failed to retrieve msgs for conversation");
            }
        }
        Logger.debug("NOTIF",
                "clearNotificationFromSystem will always clear the conversation URI");
    }

    private static boolean shouldSuppressByState(final String messageUri, final long messageState) {
        // 0x2000 is 8192 and 0x100 is 256, so each test just checks whether that single bit is
        // set.
        final boolean isLevel1 = (messageState & 0x2000L) == 8192L;
        final boolean isFiled = (messageState & 0x100L) == 256L;

        // A Level 1 message is never suppressed, even when filed. Only a filed, non-Level-1
        // message is suppressed.
        if (isFiled) {
            // Level 1 priority messages are never suppressed
            if (isLevel1) {
                Logger.debug("NOTIF",
                        "level 1 priority message... Not Suppressing");
                return false;
            } else {
                Logger.info("NOTIF",
                        "Suppressing %s it's filed and hub settings are do not show filed",
                        messageUri);
                return true;
            }
        } else {
            Logger.debug("NOTIF",
                    "We don't need to suppress notification for %s", messageUri);
            return false;
        }
    }

    private boolean canPostNotification(NotificationDetails notificationDetails) {
        if (notificationDetails == null) {
            Logger.error("NOTIF", "Can't post a notification with NULL details.");
            return false;
        }

        if (shouldSuppressNotification(notificationDetails)) {
            Logger.debug("NOTIF",
                    "postNotificationDetailsToSystem suppressed for notificationId=%d", notificationDetails.getNotificationId());
            return false;
        }
        return true;
    }

    private static boolean isFiledMessageSuppressed(final String msgUri,
                                                    final long accountId,
                                                    final Context context) {
        final ContentResolver contentResolver = context.getContentResolver();
        long messageState = 0;
        final int resultCount;
        try (final Cursor messageCursor = contentResolver.query(
                DataGraphContract.Message.CONTENT_URI,
                stateProjection,
                "entity_uri = ? AND account_id = ?",
                new String[]{msgUri, Long.toString(accountId)},
                null)) {

            // A null cursor, zero rows, no first row or an unreadable state column all mean "do
            // not suppress". With several rows, only the first is checked.
            if (messageCursor == null) {
                Logger.debug("NOTIF", "Failed to retrieve message details... Not Suppressing");
                return false;
            } else {
                resultCount = messageCursor.getCount();

                if (resultCount == 0) {
                    Logger.debug("NOTIF",
                            "No results from query for message details... Not Supressing");

                    return false;
                } else if (resultCount > 1) {
                    Logger.warn("NOTIF",
                            "There were %d results from query for message details, the suppress notification check will be done only on the first one",
                            resultCount);
                }

                if (messageCursor.moveToFirst()) {
                    try {
                        messageState = messageCursor.getLong(messageCursor.getColumnIndex("state"));
                    } catch(final Exception e) {
                        Logger.error("NOTIF", e, "Could not get state from results... Not Suppressing");
                        return false;
                    }
                } else {
                    Logger.debug("NOTIF", "Couldn't move cursor to first... Not Suppressing");
                    return false;
                }

            }
        }
        return shouldSuppressByState(msgUri, messageState);
    }

    private void sendSplatMessage(
            long accountId,
            long messageState,
            String snippet,
            boolean alert) {

        final Context context = NotificationService.getAppContext();

        Intent intent = new Intent();
        ComponentName componentName = new ComponentName(context.getPackageName(), "com.garrobex.hub.service.HubIntentService");
        intent.setComponent(componentName);
        intent.setAction("HubCustomSplatAction");

        final ProfileValue profile =  ProfileManager.getCurrentProfile(context);

        intent.putExtra("splat_message", new SplatMessage(
                profile.serialNumber,
                accountId,
                messageState,
                snippet,
                alert));

        // With cross-profile enabled and a profile owner, the splat message goes to the lowest
        // profile, unless the current profile is the only managed one.
        if(ProfileManager.isCrossProfileEnabled(context)
                && ProfileManager.hasProfileOwner(context)
                && !ProfileManager.isOnlyManagedProfile(context, profile)) {
            final ProfileValue managedProfile = ProfileManager.getLowestProfile(context);
            ProfileManager.startForegroundService(context, managedProfile, intent);
        } else {
            NotificationHelper.startForegroundServiceSafely(context, intent);
        }
    }

    private void refreshAccountNotifications(final long accountId) {
        final List<NotificationDetails> notificationDetailsList = detailBuilder.getAccountNotifications(accountId);
        if (notificationDetailsList != null) {
            for (final NotificationDetails notificationDetails : notificationDetailsList) {
                updateNotificationState(notificationDetails);
            }
        }
    }

    private void clearNotificationFromSystem(final NotificationDetails notificationDetails, boolean clearSplat) {
        cancelSystemNotification(notificationDetails.getNotificationId());
        dataStore.deleteNotification(notificationDetails.getNotificationId());

        if (clearSplat) {
            applyReadState(notificationDetails);
        }
    }

    void applyReadState(final NotificationDetails notificationDetails){
        if (notificationDetails != null) {
            final Context context = NotificationService.getAppContext();
            final ProfileValue currentProfile =  ProfileManager.getCurrentProfile(context);
            if (!notificationDetails.isHubOwned()) {
                updateUnreadState(context, notificationDetails, currentProfile);
            } else {
                clearMessageNotification(context, notificationDetails, currentProfile);
            }
        }
    }

    private static void logActionRun(final ComponentName componentName,
                                     final boolean bindIntent,
                                     final NotificationDetails notificationDetails,
                                     final Intent contentIntent,
                                     final boolean runAsService) {

        final String message = "runActionFromNotification"
                + " contentIntent: " + notificationDetails.getTapIntent()
                + " cName: " + componentName + " Intent: " + contentIntent;

        // A mismatch is only logged as an error. The value actually used to start the intent is
        // runAsService, not the caller's flag.
        if (bindIntent != runAsService) {
            Logger
                    .error("NOTIF",
                            message
                                    + " - extras startAsService: "
                                    + bindIntent
                                    + " differs from notificationDetails startAsService: "
                                    + runAsService);
        } else {
            Logger.debug("NOTIF", message);
        }
    }

    private void runActionIntent(
            final boolean bindIntent,
            final NotificationDetails notificationDetails,
            final Context context,
            final Intent actionIntent,
            final boolean runAsService,
            final PendingIntent pendingIntent) {

        // A hijacked intent replaces both the intent and the service choice. Despite its name,
        // allowUndoableActions below holds whether to start as a service.
        final IntentAction hijackedIntent = resolveIntent(notificationDetails, actionIntent, pendingIntent);
        final Intent contentIntent;
        final boolean allowUndoableActions;
        if (hijackedIntent != null) {
            contentIntent = hijackedIntent.intent;
            allowUndoableActions = hijackedIntent.startAsService;
        } else {
            contentIntent = actionIntent;
            allowUndoableActions = runAsService;
        }

        final ComponentName componentName = contentIntent.getComponent();
        logActionRun(componentName, bindIntent, notificationDetails, contentIntent, allowUndoableActions);

        // An intent starts as a service only when that is requested and the intent names an
        // explicit component. Everything else is launched as an activity.
        if (allowUndoableActions && componentName != null) {
            NotificationHelper.startForegroundServiceSafely(context, contentIntent);
        } else {
            // The context is the application context, not an Activity. startActivity from such a
            // context needs FLAG_ACTIVITY_NEW_TASK.
            if ((contentIntent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
                contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(contentIntent);
                // The extra PendingIntent is sent only after the activity started without
                // throwing. If no activity matches, the intent is retried as a foreground service,
                // but only when it has an explicit component.
                if (pendingIntent != null) {
                    pendingIntent.send(0);
                }
            } catch (ActivityNotFoundException e) {
                Logger.error("NOTIF", e, "runActionFromNotification caught");
                if (componentName != null) {
                    NotificationHelper.startForegroundServiceSafely(context, contentIntent);
                }
            } catch (PendingIntent.CanceledException|NullPointerException e) {
                Logger.warn("NOTIF", e, "Can't finish NotificationActivity");
            }
        }
    }

    private PendingIntent buildDeletePendingIntent(Context context, Bundle messageActionBundle,
            NotificationDetails notificationDetails, Uri deleteUri) {

        final String mimeType = notificationDetails.getMimeType();
        final Intent deleteIntent = new Intent("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE");

        deleteIntent.putExtras(messageActionBundle);
        deleteIntent.setDataAndType(deleteUri, mimeType);
        deleteIntent.putExtra("target_delete_service", "com.garrobex.email.service.EmailIntentService");
        deleteIntent.putExtra("target_delete_package", "com.garrobex.infrastructure");

        PendingIntent wearPendingIntent;
        DeleteDialogs.DeleteOnMode deleteOnMode = DeleteDialogs.getDeleteOnMode(context, new SettingsPreferences(context).getDeleteOn());

        if (deleteOnMode.equals(DeleteDialogs.DeleteOnMode.HUB_ONLY)) {
            deleteIntent.putExtra("is_local_delete", true);
        } else if (deleteOnMode.equals(DeleteDialogs.DeleteOnMode.HUB_AND_SERVER)) {
            deleteIntent.putExtra("is_local_delete", false);
        }

        // In prompt mode the delete goes through the hub's confirmation activity. Otherwise it
        // goes straight to the email service, with is_local_delete chosen by mode.
        if (deleteOnMode.equals(DeleteDialogs.DeleteOnMode.PROMPT)) {
            deleteIntent.setComponent(new ComponentName("com.garrobex.hub", "com.garrobex.hub.ui.DeleteIntentActivity"));
            wearPendingIntent = PendingIntent.getActivity(context,
                    computeRequestCode(notificationDetails.getNotificationId(), 8),
                    deleteIntent,
                    PendingIntentFlags.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            deleteIntent.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.email.service.EmailIntentService"));
            wearPendingIntent = PendingIntent.getService(context,
                    computeRequestCode(notificationDetails.getNotificationId(), 8),
                    deleteIntent,
                    PendingIntentFlags.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        }

        return wearPendingIntent;
    }

    private void addReplyActions(
            final Context context,
            final Intent primaryIntent,
            final Bundle messageActionBundle,
            final NotificationCompat.WearableExtender builder,
            final NotificationDetails notificationDetails) {

        final String msgEntityUri = notificationDetails.getMessageUri();
        final int notificationId = notificationDetails.getNotificationId();
        final NotificationCompat.Action lastResponse = buildReplyAction(
                context,
                msgEntityUri,
                messageActionBundle,
                primaryIntent,
                true,
                computeRequestCode(notificationId, 5));
        builder.addAction(lastResponse);
        final NotificationCompat.Action response = buildReplyAction(
                context,
                msgEntityUri,
                messageActionBundle,
                primaryIntent,
                false,
                computeRequestCode(notificationId, 4));
        builder.addAction(response);
    }

    private NotificationCompat.Action buildReplyAction(
            final Context context,
            final String msgEntityUri,
            final Bundle messageActionBundle,
            final Intent primaryIntent,
            final boolean replyAll,
            final int requestCode) {
        final String[] quickResponses = primaryIntent.getStringArrayExtra("quick_response_msgs");
        // The shared bundle is changed before it is copied into the intent. Each reply intent
        // keeps its own value, but the bundle is left with the flag of the last call (false). The
        // mark, flag and delete intents built afterwards copy that value.
        messageActionBundle.putBoolean("com.garrobex.intent.action.PIM_MESSAGE_ACTION_REPLY_ALL", replyAll);

        final Intent replyIntent = new Intent(context, QuickResponseIntentService.class);
        replyIntent.setAction("com.garrobex.intent.action.PIM_WEAR_ACTION_QUICK_RESPONSE");
        replyIntent.putExtra("com.garrobex.intent.extra.MESSAGE_URI", msgEntityUri);
        replyIntent.putExtras(messageActionBundle);
        final PendingIntent replyPendingIntent = PendingIntent.getService(
                context,
                requestCode,
                replyIntent,
                PendingIntentFlags.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

        final String label;
        final int icon;
        if (replyAll) {
            label = context.getResources().getString(R.string.compose_modes_reply_all);
            icon = MenuBuilder.getWearIconRes(10);
        } else {
            label = context.getResources().getString(R.string.compose_modes_reply);
            icon = MenuBuilder.getWearIconRes(9);
        }

        final RemoteInput remoteInput = new RemoteInput.Builder("quick_response_msg")
                .setLabel(label)
                .setChoices(quickResponses == null ? new String[0] : quickResponses)
                .build();
        return new NotificationCompat.Action.Builder(icon, label, replyPendingIntent)
                .addRemoteInput(remoteInput)
                .setAllowGeneratedReplies(true)
                .build();
    }

    private PendingIntent buildNotificationIntent(Intent primaryIntent, int notificationId, boolean action, int actionType) {
        final int requestCode = computeRequestCode(
                notificationId,
                actionType);

        // Writes the notification id into the caller's intent. The stored tap intent itself is
        // changed.
        primaryIntent.putExtra(
                "com.garrobex.intent.extra.NOTIFICATION_ID",
                notificationId);

        final Context context = NotificationService.getAppContext();
        final PendingIntent pendingIntent;
        if (action) {
            pendingIntent = PendingIntent.getService(
                    context,
                    requestCode,
                    primaryIntent,
                    PendingIntentFlags.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            pendingIntent = PendingIntent.getActivity(
                    context,
                    requestCode,
                    primaryIntent,
                    PendingIntentFlags.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return pendingIntent;
    }

    private PendingIntent buildModifyingIntent(Intent intent, int notificationId, boolean action) {
        Intent modifyingIntent = createNotificationIntent(intent.getAction(), notificationId, action);
        modifyingIntent.putExtras(intent);
        // Every modifying intent of one notification shares request code id*100+99. Two of them
        // therefore stay separate PendingIntents only if their action or component differs.
        // Otherwise FLAG_UPDATE_CURRENT makes the later one overwrite the earlier one's extras.
        final int reqCode = computeRequestCode(notificationId, 99);
        final Context context = NotificationService.getAppContext();

        PendingIntent modIntent;
        if (action) {
            modIntent = PendingIntent.getService(
                    context,
                    reqCode,
                    modifyingIntent,
                    PendingIntentFlags.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            modIntent = PendingIntent.getActivity(
                    context,
                    reqCode,
                    modifyingIntent,
                    PendingIntentFlags.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return modIntent;
    }

    private void addSecondaryActions(
            final Context context,
            final Bundle messageActionBundle,
            final NotificationCompat.WearableExtender wearableExtender,
            final NotificationDetails notificationDetails) {

        final Intent contentIntent = notificationDetails.getTapIntent();
        addReplyActions(
                context, contentIntent, messageActionBundle,
                wearableExtender,
                notificationDetails);

        final Uri msgUri = Uri.parse(notificationDetails.getMessageUri());
        addMarkReadAction(
                context,
                messageActionBundle,
                msgUri,
                wearableExtender,
                notificationDetails);
        addFlagAction(
                context,
                messageActionBundle,
                msgUri,
                wearableExtender,
                notificationDetails);
        addDeleteAction(
                context,
                messageActionBundle,
                msgUri,
                wearableExtender,
                notificationDetails);
    }

    private void removeGroupSummary(long accountId, int unpostedCount, NotificationDetails summary) {
        // Nothing happens when the account has no summary. Removing one may free a slot, hence the
        // repost at the end.
        if (summary != null) {
            cancelSystemNotification(summary.getNotificationId());
            Logger.debug("NOTIF", "Remove group summary notification with id %d", summary.getNotificationId());
            dataStore.deleteNotification(summary.getNotificationId());

            if (unpostedCount == 1) {
                // Repost the newest notification of the account on its own
                final NotificationDetails newestNotification =
                        detailBuilder.getNewestNotification(accountId);
                if (newestNotification != null) {
                    Logger.info("NOTIF", "Reposting %d as a single ungrouped notification", newestNotification.getNotificationId());
                    newestNotification.setRepost(true);
                    postNotificationDetails(newestNotification);
                } else {
                    Logger.debug("NOTIF", "Group summary deleted, get rid of remaining unposted notifications");
                    cleanupAccountNotifications(accountId, true);
                }
            }
            removeAndRepost();
        }
    }

    private void buildSummaryContent(NotificationCompat.Builder builder, NotificationDetails summary) {
        CharSequence originalTitle = summary.getSubject();
        builder.setContentTitle(originalTitle);

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        if ("vnd.bb.notification/vnd.bb.notification-expired-snooze".equals(summary.getNotificationMimeType())) {
            CharSequence newTitle = summary.getBody();
            builder.setContentText(newTitle);
        } else {
            builder.setContentText(summary.getTitle());
            final SummaryDetailBuilder summaryLinesBuilder = new SummaryDetailBuilder(accountStore, dataStore);
            summaryLinesBuilder.addInboxLines(style, summary);
        }

        builder.setStyle(style);
    }

    private Notification buildNotification(final NotificationDetails details) {
        final Context context = NotificationService.getAppContext();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, details.getChannelName());

        builder.setSmallIcon(details.getIconResource());
        builder.setGroup(details.getGroupKey());
        builder.setGroupSummary(details.isSummary());
        builder.setAutoCancel(true);
        builder.setColor(details.getColor());
        builder.setGroupAlertBehavior(2);

        if (details.isSummary()) {
            buildSummaryContent(builder, details);
        } else {
            populateBuilder(builder, details);
        }

        applyContentIntent(details, builder);

        builder.setDeleteIntent(buildNotificationDeleteIntent(details));

        return finalizeNotification(details, builder);
    }

    private PendingIntent buildNotificationDeleteIntent(final NotificationDetails details) {
        final Context context = NotificationService.getAppContext();
        Intent intent = new Intent();
        intent.setComponent(NotificationService.getComponentName());
        intent.setAction("com.garrobex.intent.action.PIM_NOTIFICATION_DELETE");
        intent.putExtra("com.garrobex.intent.extra.NOTIFICATION_ID", details.getNotificationId());

        return PendingIntent.getService(
                context, details.getNotificationId(), intent, PendingIntentFlags.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * This method will post an update to the system Notifications with the {@link NotificationDetails} passed.
     * @param notificationDetails The details to use to update the appropriate system notification
     */
    private void postNotification(final NotificationDetails notificationDetails, final int unreadCount) {
        Notification notification = buildNotification(notificationDetails);
        if (notification != null) {
            // Only non-summary notifications with a positive count get a badge number. The post
            // time is saved after the system post succeeds.
            if ((!notificationDetails.isSummary()) && (unreadCount > 0)) {
                notification.number = unreadCount;
            }
            postSystemNotification(notificationDetails.getNotificationId(), notification);

            notificationDetails.setPostTime(System.currentTimeMillis());
            notificationDetails.saveTo(dataStore);
            PimNotifications.updateSplatForAccount(NotificationService.getAppContext(), notificationDetails.getAccountId(), false);
        }
    }

    private Intent createNotificationIntent(final String action, final int notificationId, final boolean startAsService) {
        Intent intent = new Intent(action);
        if (startAsService) {
            intent.setComponent(NotificationService.getComponentName());
        } else {
            intent.setComponent(new ComponentName(NotificationService.getAppContext(), NotificationActivity.class));
        }
        intent.putExtra("com.garrobex.intent.extra.NOTIFICATION_ID", notificationId);
        return intent;
    }

    private ActionTarget getActionTarget(final int actionIndex, final NotificationDetails notificationDetails) {
        Intent intent = null;
        boolean startAsService = false;
        // Maps action indexes to intents. 0 is the tap, 1 the first action, 2 the secondary and 3
        // the delete. Each has its own start-as-service flag. Any other index yields a null
        // intent: runActionFromNotification then logs it and still clears the notification.
        if (actionIndex == 0) {
            intent = notificationDetails.getTapIntent();
            startAsService = notificationDetails.isTapAsService();
        } else if (actionIndex == 1) {
            intent = notificationDetails.getActionIntent();
            startAsService = notificationDetails.isActionAsService();
        } else if (actionIndex == 2) {
            intent = notificationDetails.getSecondaryIntent();
            startAsService = notificationDetails.isSecondaryAsService();
        } else if (actionIndex == 3) {
            intent = notificationDetails.getDeleteIntent();
            startAsService = notificationDetails.isDeleteAsService();
        }

        return new ActionTarget(intent, startAsService);
    }

    private static void removePendingAction(int notificationId) {
        if (pendingUndoableActions.containsKey(notificationId)) {
            Logger.info("NOTIF",
                    "Removing notification id=%d from pending undoable actions (completed)",
                    notificationId);
            NotificationCoordinator.pendingUndoableActions.remove(notificationId);
        }
    }

    private void clearNotificationAfterAction(
            final int notificationId,
            final boolean updateSummary,
            final NotificationDetails notificationDetails,
            final Context context) {
        final long accountId = notificationDetails.getAccountId();

        cancelSystemNotification(notificationId);

        // Acting on a summary refreshes the splat for every notification of the account, then
        // deletes and cancels them all.
        if (notificationDetails.isSummary()) {
            refreshAccountNotifications(accountId);
            for (Integer notId : dataStore.deleteAccountNotifications(accountId)) {
                cancelSystemNotification(notId);
            }
        } else {
            // Update the splat state for this notification
            updateNotificationState(notificationDetails);

            // Then delete it
            dataStore.deleteNotification(notificationId);

            if (updateSummary) {
                updateSummaryNotification(accountId, notificationDetails.getNotificationMimeType());
            }
        }

        removeAndRepost();

        if (dataStore.countSummaryNotifications(accountId) == 0) {
            final ProfileValue currentProfile = ProfileManager.getCurrentProfile(context);
            PimNotifications.updateSplatForProfile(context, accountId, currentProfile, false);
        }
    }

    private Bundle buildBundle(NotificationCompat.Builder builder, NotificationDetails details, Context context) {
        final long detailAccountId = details.getAccountId();
        final String detailAccountName = details.getTitle();
        Bundle messageActionBundle = new Bundle();
        messageActionBundle.putLong("account_id", detailAccountId);
        messageActionBundle.putString("account_name", detailAccountName);

        //extra support for the work profile
        if (ProfileManager.isCrossProfileEnabled(context)) {
            // Serial numbers of all profiles are added only when cross-profile is enabled and at
            // least one profile exists.
            ProfileValue[] profs =  ProfileManager.getAllProfiles(context);
            if (profs.length > 0) {
                final long[] userSerialNumbers = new long[profs.length];
                for (int i = 0; i < profs.length; i++) {
                    userSerialNumbers[i] = profs[i].serialNumber;
                }
                messageActionBundle.putLongArray("com.garrobex.blackberrylauncher.splat.extra.USER_ARRAY", userSerialNumbers);
            }
        }
        builder.addExtras(messageActionBundle);
        return messageActionBundle;
    }

    private void populateBuilder(NotificationCompat.Builder builder, NotificationDetails details) {
        applyTitleAndText(builder, details);

        builder.setWhen(details.getServerTime());

        final Context context = NotificationService.getAppContext();

        // The bundle is built before the actions because the wear actions copy it into their
        // intents.
        final Bundle bundle = buildBundle(builder, details, context);
        builder.setTicker(details.getTicker());

        if (details.isHeadsUp()) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        if (details.isLevel1()) {
            applyLevel1Extensions(builder, details);
        }

        if (isAlertNeeded(details)) {
            applyAlert(builder, details);
        }

        addFirstAction(builder, details);
        addSecondAction(builder, details);
        addThirdAction(builder, details);
        addActions(builder, details, context, bundle);
    }

    private void applyLevel1Extensions(NotificationCompat.Builder builder, NotificationDetails notificationDetails) {
        final Bundle extensions = new Bundle();
        extensions.putBoolean("level1_priority", true);
        builder.setCategory("sys");
        builder.getExtras().putBundle("blackberry.notifications.EXTENSIONS", extensions);
        if (notificationDetails.isUrgent()) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
    }

    private boolean isAlertNeeded(NotificationDetails notificationDetails) {
        // A repost never alerts. Otherwise it alerts when already shown, outside the 30 second
        // beep window, Level 1 or urgent.
        return (!notificationDetails.isRepost())
                && (notificationDetails.isShown()
                || isBeepWindowExpired()
                || notificationDetails.isLevel1()
                || notificationDetails.isUrgent());
    }

    private void applyAlert(NotificationCompat.Builder builder, NotificationDetails notificationDetails) {
        Boolean playSound = false;

        // Setup the LED flashing for this message
        if (notificationDetails.isCustomLed()) {
            builder.setLights(
                    notificationDetails.getLedColor(),
                    notificationDetails.getMinDisplayMs(),
                    notificationDetails.getMaxDisplayMs());
            playSound = true;
        }

        if (notificationDetails.isCustomSoundSet()) {
            builder.setSound(notificationDetails.getSound());
            playSound = true;
        }

        if (notificationDetails.isVibrate()) {
            int vibrationCount = notificationDetails.getVibrationCount();
            if (vibrationCount > 0) {
                builder.setVibrate(notificationDetails.getVibratePattern());
                playSound = true;
            }
        } else {
            // An explicit all-zero pattern is set so a notification that must not vibrate stays
            // silent.
            long[] vibratePattern = {0L, 0L};
            builder.setVibrate(vibratePattern);
        }

        // Any custom LED, custom sound or positive vibration count restarts the 30 second beep
        // window.
        if (playSound) {
            recordBeepTime();
        }
    }

    private void addThirdAction(NotificationCompat.Builder builder, NotificationDetails notificationDetails) {
        Intent deleteIntent = notificationDetails.getDeleteIntent();
        if (deleteIntent != null) {
            final PendingIntent pendingIntent;
            if (deleteIntent.getBooleanExtra("com.garrobex.intent.extra.MODIFIES_NOTIFICATION", false)) {
                pendingIntent = buildModifyingIntent(deleteIntent, notificationDetails.getNotificationId(), notificationDetails.isDeleteAsService());
            } else {
                pendingIntent = createActionIntent(notificationDetails.getNotificationId(), notificationDetails.isDeleteAsService(), 3);
            }
            builder.addAction(notificationDetails.getDeleteIconRes(), notificationDetails.getTicker(), pendingIntent);
        }
    }

    private void addSecondAction(NotificationCompat.Builder builder, NotificationDetails notificationDetails) {
        Intent secondaryIntent = notificationDetails.getSecondaryIntent();
        if (secondaryIntent != null) {
            final PendingIntent pendingIntent;
            if (secondaryIntent.getBooleanExtra("com.garrobex.intent.extra.MODIFIES_NOTIFICATION", false)) {
                pendingIntent = buildModifyingIntent(secondaryIntent, notificationDetails.getNotificationId(), notificationDetails.isSecondaryAsService());
            } else {
                pendingIntent = createActionIntent(notificationDetails.getNotificationId(), notificationDetails.isSecondaryAsService(), 2);
            }
            builder.addAction(notificationDetails.getSecondaryIconRes(), notificationDetails.getSecondaryLabel(), pendingIntent);
        }
    }

    private void addFirstAction(NotificationCompat.Builder builder, NotificationDetails notificationDetails) {
        Intent actionIntent = notificationDetails.getActionIntent();
        if (actionIntent != null) {
            final PendingIntent pendingIntent;
            if (actionIntent.getBooleanExtra("com.garrobex.intent.extra.MODIFIES_NOTIFICATION", false)) {
                pendingIntent = buildModifyingIntent(actionIntent, notificationDetails.getNotificationId(), notificationDetails.isActionAsService());
            } else {
                pendingIntent = createActionIntent(notificationDetails.getNotificationId(), notificationDetails.isActionAsService(), 1);
            }
            builder.addAction(notificationDetails.getActionIconRes(), notificationDetails.getActionLabel(), pendingIntent);
        }
    }

    private void addActions(final NotificationCompat.Builder builder,
            final NotificationDetails notificationDetails,
            final Context context,
            final Bundle bundle) {
        // Expired-snooze notifications get no wear extension. The others get reply, mark read,
        // flag and delete wear actions only when they have a tap intent.
        if (!"vnd.bb.notification/vnd.bb.notification-expired-snooze".equals(notificationDetails.getNotificationMimeType())) {
            // Add wearable extension
            final NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender().setBackground(notificationDetails.getSourceIcon());

            if (notificationDetails.getTapIntent() != null) {
                addSecondaryActions(context, bundle, wearableExtender, notificationDetails);
            }

            builder.extend(wearableExtender);
        }
    }

    private void applyContentIntent(NotificationDetails notificationDetails, NotificationCompat.Builder builder) {
        Intent contentIntent = notificationDetails.getTapIntent();
        if (contentIntent != null) {
            // Modifying tap intents are rebuilt around our service or activity. Plain ones use
            // modifier 0. Either way, tapAsService decides service versus activity.
            PendingIntent contentPendingIntent = (contentIntent.getBooleanExtra("com.garrobex.intent.extra.MODIFIES_NOTIFICATION", false))
                    ? buildModifyingIntent(contentIntent, notificationDetails.getNotificationId(), notificationDetails.isTapAsService())
                    : buildNotificationIntent(contentIntent, notificationDetails.getNotificationId(), notificationDetails.isTapAsService(), 0);
            builder.setContentIntent(contentPendingIntent);
        }
    }

    private void addDeleteAction(
            final Context context,
            final Bundle messageActionBundle,
            final Uri msgUri,
            final NotificationCompat.WearableExtender builder,
            final NotificationDetails notificationDetails) {

        final PendingIntent wearDeletePendingIntent =
                buildDeletePendingIntent(context, messageActionBundle, notificationDetails, msgUri);
        final NotificationCompat.Action deleteAction = new NotificationCompat.Action(
                MenuBuilder.getWearIconRes(1),
                context.getResources().getString(R.string.pref_notif_action_delete),
                wearDeletePendingIntent);
        builder.addAction(deleteAction);
    }

    private void addMarkReadAction(
            final Context context,
            final Bundle messageActionBundle,
            final Uri msgUri,
            final NotificationCompat.WearableExtender builder,
            final NotificationDetails notificationDetails) {

        final Intent markIntent = new Intent("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_READ");
        markIntent.putExtras(messageActionBundle);
        markIntent.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.email.service.EmailIntentService"));
        markIntent.setData(msgUri);
        final PendingIntent wearMarkPendingIntent = PendingIntent.getService(
                context,
                computeRequestCode(notificationDetails.getNotificationId(), 6),
                markIntent,
                PendingIntentFlags.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        final NotificationCompat.Action markAction = new NotificationCompat.Action(
                MenuBuilder.getWearIconRes(2),
                context.getResources().getString(R.string.pref_notif_action_mark),
                wearMarkPendingIntent);
        builder.addAction(markAction);
    }

    private void addFlagAction(
            final Context context,
            final Bundle messageActionBundle,
            final Uri msgUri,
            final NotificationCompat.WearableExtender builder,
            final NotificationDetails notificationDetails) {
        final Intent flagIntent = new Intent("com.garrobex.intent.action.PIM_MESSAGE_ACTION_FLAG");
        flagIntent.putExtras(messageActionBundle);
        flagIntent.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.email.service.EmailIntentService"));
        flagIntent.setData(msgUri);
        final PendingIntent wearFlagPendingIntent = PendingIntent.getService(
                context,
                computeRequestCode(notificationDetails.getNotificationId(), 7),
                flagIntent,
                PendingIntentFlags.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        final NotificationCompat.Action flagAction = new NotificationCompat.Action(
                MenuBuilder.getWearIconRes(6),
                context.getResources().getString(R.string.pref_notif_action_flag),
                wearFlagPendingIntent);
        builder.addAction(flagAction);
    }

    private void applyTitleAndText(NotificationCompat.Builder builder, NotificationDetails notificationDetails) {
        final NotificationContentBuilder notificationContentBuilder = new NotificationContentBuilder(notificationDetails);
        builder.setContentTitle(notificationContentBuilder.title);
        final SpannableString content = new SpannableString(String.format("%s", notificationContentBuilder.text));
        content.setSpan(new StyleSpan(Typeface.BOLD), 0, notificationContentBuilder.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setContentText(content);
        NotificationCompat.Style notifStyle = notificationContentBuilder.style;
        if (notifStyle != null) {
            builder.setStyle(notifStyle);
        }
        if (!TextUtils.isEmpty(notificationContentBuilder.subText)) {
            builder.setSubText(notificationContentBuilder.subText);
        }
    }

    /**
     * Each cached account is counted as taking a slot, alongside every active notification,
     * against the limit of 20. For example, 3 accounts plus 17 active notifications reaches 20 and
     * forces an eviction. If this account has more than 4, its own oldest is evicted; otherwise
     * the oldest posted of any account is. The evicted record is kept in the store with post time
     * 0 rather than deleted.
     */
    private boolean makeRoomForNotification(final long accountId) {
        if (accountStore.getCachedAccountCount() + countActiveNotifications(false, false) >= 20) {
            final NotificationDetails notificationDetails;
            if (dataStore.countSummaryNotifications(accountId) > 4L) {
                notificationDetails = detailBuilder.getOldestNotification(accountId);
            } else {
                notificationDetails = detailBuilder.getNotificationToPurge();
            }

            if (notificationDetails != null) {
                cancelSystemNotification(notificationDetails.getNotificationId());

                notificationDetails.setPostTime(0);
                notificationDetails.saveTo(dataStore);

                return true;
            }
        }
        return false;
    }

    private static void cancelSystemNotification(final int notificationId) {
        ensureNotificationManager();
        if (systemNotificationManager != null) {
            systemNotificationManager.cancel(notificationId);
        } else {
            Logger.error("NOTIF", "Couldn't get System Notification Manager");
        }
    }

    private void clearNotificationByUri(final String msgUri){
        final NotificationDetails notificationDetails = detailBuilder.getNotificationByMessageUri(msgUri);
        applyReadState(notificationDetails);
    }

    private Notification finalizeNotification(NotificationDetails notificationDetails,
            NotificationCompat.Builder builder) {
        Notification systemNotification = builder.build();
        // Urgent notifications are marked insistent, so their sound repeats until dismissed. While
        // the hub process is in the foreground, only urgent Level 1 notifications keep this.
        // Summaries never do.
        boolean isHeadsUp = notificationDetails.isUrgent();
        final boolean level1 = notificationDetails.isLevel1();
        if (!notificationDetails.isSummary()) {
            if (ProcessUtils.isHubForegroundProcess()) {
                isHeadsUp = isHeadsUp && level1;
            }

            if (isHeadsUp) {
                systemNotification.flags |= Notification.FLAG_INSISTENT;
            }
        }
        return systemNotification;
    }

    private void updateNotificationState(final NotificationDetails notificationDetails) {
        sendSplatUpdate(notificationDetails.getAccountId(), notificationDetails.getMessageState(), notificationDetails.getBody());
    }

    private NotificationDetails prepareUndoableDetails(StartUndoableAction undoableAction, int notificationId, Intent cancelUndoableActionIntent, String undoLabel) {
        final NotificationDetails notificationDetails
                = detailBuilder.getNotificationById(notificationId);

        if (notificationDetails == null) {
            Logger.info("NOTIF",
                    "Cannot start undoable action for notification id=%d (it has been removed)",
                    notificationId);
            return null;
        }

        // Both the tap and the first action become "cancel undo". tapAsService and actionAsService
        // make both run through the service (see getActionTarget). Secondary and delete actions are dropped so
        // the original action cannot be fired twice from this notification.
        notificationDetails.setTapIntent(cancelUndoableActionIntent);
        notificationDetails.setTapAsService(true);

        notificationDetails.setActionIntent(cancelUndoableActionIntent);
        notificationDetails.setActionLabel(undoLabel);
        notificationDetails.setActionIconRes(undoableAction.newIconResource);
        notificationDetails.setActionAsService(true);
        notificationDetails.setSecondaryIntent(null);
        notificationDetails.setDeleteIntent(null);
        notificationDetails.checkAlertUri(null);

        // Clearing repost and marking the notification shown makes isAlertNeeded true. The single
        // 100 ms vibration therefore plays even inside the beep window. That vibration also sets
        // playSound in applyAlert, so posting the undo notification updates the last beep time.
        notificationDetails.setRepost(false);
        notificationDetails.markShown();

        notificationDetails.setHeadsUp(true);
        notificationDetails.setVibrate(true);

        notificationDetails.setVibrationCount(1);
        notificationDetails.setVibrateOffMs(0);
        notificationDetails.setVibrateOnMs(100);

        notificationDetails.setHasCustomLed(false);
        notificationDetails.setHasCustomSound(false);
        return notificationDetails;
    }

    /**
     * Schedules an alarm that runs the original action once the undo time has passed.
     */
    private void scheduleUndoableAlarm(StartUndoableAction undoableAction, Context context, int notificationId, boolean startAsService, int actionId) {
        final int timeoutSeconds = undoableAction.timeoutSeconds;
        Logger.info("NOTIF",
                "Scheduling undoable action alarm in %d seconds: notificationID=%d, startAsService=%s,  actionId=%d",
                timeoutSeconds,
                notificationId,
                startAsService,
                actionId);
        // Undoable actions are disallowed here so that, when the alarm fires, the original action
        // runs instead of starting a new undo cycle.
        final PendingIntent clickIntent = createActionPendingIntent(
                notificationId,
                startAsService,
                actionId,
                false);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // ELAPSED_REALTIME is not a wakeup alarm: it fires when the device is next awake after
            // the delay. The delay is multiplied in int before being added to the long clock, e.g.
            // 5 seconds gives 5000 ms.
            am.set(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + timeoutSeconds * 1000,
                    clickIntent);
        } else {
            Logger.error("NOTIF", "Unable to get AlarmManager undoable alarm not scheduled.");
        }
    }

    private void addPendingAction(StartUndoableAction undoableAction, int notificationId, boolean startAsService, int actionId, NotificationDetails notificationDetails) {
        // Put the notificationDetails in the list of undoable actions, overriding any previous pending
        // undoable action for that same notification id.
        Logger.info("NOTIF",
                "Updating notification with id %d to list of pending actions",
                notificationId);
        // Only DELETE undos are run early by a swipe or a summary dismissal. The account id lets a
        // summary dismissal find its own account's actions.
        final boolean removeOnTrigger =
                undoableAction.undoType == StartUndoableAction.UndoType.DELETE;
        final UndoableAction targetAction =
                new UndoableAction(
                        notificationId,
                        startAsService,
                        actionId,
                        removeOnTrigger,
                        notificationDetails.getAccountId());
        pendingUndoableActions.put(
                notificationId,
                targetAction);
    }

    private void triggerGroupUndoableActions(long accountId){
        // The pending map is static, so undo state is shared by every coordinator in the process.
        // Entries are keyed by notification id.
        final Set<Map.Entry<Integer, UndoableAction>> pendingActionsCopy =
                NotificationCoordinator.pendingUndoableActions.entrySet();
        if (!pendingActionsCopy.isEmpty()) {
            Logger.debug("NOTIF", "Group summary cleared: triggering %d undoable action(s)", pendingActionsCopy.size());
            for (Map.Entry<Integer, UndoableAction> action : pendingActionsCopy) {
                UndoableAction actionDetails = action.getValue();
                if (actionDetails != null 
                        && actionDetails.accountId == accountId
                        && actionDetails.removeOnTrigger) {
                    Logger.info("NOTIF", "Triggering pending undoable action for notification with id %d", actionDetails.notificationId);
                    runActionFromNotification(
                            actionDetails.notificationId,
                            actionDetails.actionId,
                            actionDetails.startAsService,
                            false,
                            false,
                            null);
                    Logger.debug("NOTIF", "Triggered pending undoable action for notification with id %d", actionDetails.notificationId);
                }
            }
            Logger.debug("NOTIF", "Triggered pending undoable action(s) after group summary cleared");
        }

        // Clear the remaining notifications of the account so they do not get grouped again
        cleanupAccountNotifications(accountId, true);
        removeAndRepost();
    }

    /**
     * Removing the map entry and cancelling the alarm together is what makes "undo" stick. If the
     * entry were left, a later swipe or group dismissal would still run the original action. If
     * the alarm were left, the original action would still fire at the timeout.
     */
    private void cancelUndoableAction(final int notificationId, final boolean repostPreviousItem) {
        Logger.info("NOTIF", "cancelUndoableAction(notificationId=%d, restoreOriginal=%s)", notificationId, repostPreviousItem);
        final UndoableAction action = pendingUndoableActions.get(notificationId);
        if (action == null) {
            Logger.warn("NOTIF", "No pending undoable action for notification id=%d (may have been cancelled after the original message was deleted or moved)", notificationId);
            return;
        }

        Logger.debug("NOTIF", "Undoable action details: %s", action);

        final Context context = NotificationService.getAppContext();
        cancelUndoableAlarm(
                notificationId,
                context,
                action.startAsService,
                action.actionId);

        // We remove from the pending list.
        // If the notification is cancelled after that, we can't do much about it.
        Logger.info("NOTIF", "Removed cancelled notification id=%d from pending actions",
                notificationId);
        pendingUndoableActions.remove(notificationId);

        if (repostPreviousItem) {
            repostNotificationById(notificationId);
        }
    }

    /**
     * The alarm is matched by PendingIntent identity: request code id*100+actionId, the
     * service-or-activity component, and the action string. Extras are not part of that identity.
     * So the ALLOW_UNDOABLE_ACTIONS value here differing from the scheduled one does not stop the
     * match. startAsService and actionId must equal the values used when scheduling, or the cancel
     * misses.
     */
    private void cancelUndoableAlarm(int notificationId, Context context, boolean startAsService, int actionId) {
        Logger.info("NOTIF", "Cancelling alarm to trigger the original action with notificationID=%d", notificationId);
        final PendingIntent clickIntent = createActionIntent(
                notificationId,
                startAsService,
                actionId);
        // Cancel the alarm, if valid
        AlarmManager am = (AlarmManager)context.getSystemService(
                Context.ALARM_SERVICE);

        if (am != null) {
            am.cancel(clickIntent);
        } else {
            Logger.error("NOTIF", "Unable to get AlarmManager undoable alarm not cancelled.");
        }
    }

    /**
     * Only one notification should carry the unread count. Every other active notification with a
     * positive number is re-notified with number 0. The matching oldest one gets unreadCount + 1,
     * where the +1 counts the notification itself.
     */
    private void repostOldestNotification(final int unreadCount) {
        ensureNotificationManager();

        //find the oldest active and repost with unread
        final NotificationDetails oldestDetail = detailBuilder.getNotificationToPurge();
        if (oldestDetail != null){
            final int oldestNotificationId = oldestDetail.getNotificationId();
            Notification oldestFound = null;
            // the goal is to find the active notification that matches the oldestDetail
            if (systemNotificationManager != null) {
                final StatusBarNotification[] activeNotifications = systemNotificationManager.getActiveNotifications();

                for (StatusBarNotification activeNotification : activeNotifications) {
                    final int activeId = activeNotification.getId();
                    final Notification notification = activeNotification.getNotification();
                    //found the target notification
                    if (activeId == oldestNotificationId) {
                        //set it to handle once the iteration is over
                        oldestFound = notification;
                    } else {
                        //clear the unread count of any other notification
                        final int numMessages = notification.number;
                        if (numMessages > 0) {
                            Logger.info("NOTIF",
                                    "findOldestActiveNotification: found a stale notification with an unread count clearing it.");
                            notification.number = 0;
                            systemNotificationManager.notify(activeId, notification);
                        }
                    }
                }
            }

            if (oldestFound != null) {
                oldestFound.number = unreadCount + 1;
                Logger.debug("NOTIF", "Notification.number set to:%d", oldestFound.number);

                postSystemNotification(oldestNotificationId, oldestFound);
            }
        } else {
            Logger.info("NOTIF", "findOldestActiveNotification: No expected oldest notification... checking active Notifications");
        }
    }

    /**
     * Packs the notification id and a per-action modifier into one request code, so each action of
     * a notification gets its own PendingIntent. Extras alone would not tell them apart. For
     * example, id 7 with modifier 5 gives 705. Codes stay unique only while the modifier is 0..99
     * and id*100 fits in an int. Modifiers in use: 0 tap, 1-3 actions, 4 reply, 5 reply all, 6
     * mark read, 7 flag, 8 delete, 99 modifying intents.
     */
    static int computeRequestCode(int notificationId, int modifier) {
        return (notificationId * 100) + modifier;
    }

    PendingIntent createActionIntent(final int notificationId, final boolean startAsService, final int actionId) {
        return createActionPendingIntent(notificationId, startAsService, actionId, true);
    }

    PendingIntent createActionPendingIntent(final int notificationId,
                                            final boolean startAsService,
                                            final int actionId,
                                            final boolean allowUndoableActions) {
        final Intent intent = createNotificationIntent(
                "com.garrobex.intent.action.PIM_NOTIFICATION_ACTION", notificationId, startAsService);
        intent.putExtra("com.garrobex.intent.extra.START_AS_SERVICE", startAsService);
        intent.putExtra("com.garrobex.intent.extra.ACTION_ID", actionId);
        intent.putExtra("com.garrobex.intent.extra.ALLOW_UNDOABLE_ACTIONS", allowUndoableActions);
        final int requestCode = computeRequestCode(notificationId, actionId);
        final Context context = NotificationService.getAppContext();
        return startAsService
                ? PendingIntent.getService(context, requestCode, intent,
                        PendingIntentFlags.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT))
                : PendingIntent.getActivity(context, requestCode, intent,
                        PendingIntentFlags.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public void repostOldestWithUnread() {
        final int totalUnread = countUnreadMessages();
        final int totalPosted = countActiveNotifications(true, false);
        Logger.debug("NOTIF", "repostOldestNotificationWithUnreadCount: Calculating unread count Total unread:%d, total posted:%d", totalUnread, totalPosted);
        final int unreadDiff = totalUnread - totalPosted;
        if (totalPosted > 0) {
            repostOldestNotification(unreadDiff);
        }
    }

    private void postSummaryNotification(long accountId, String mimeType, int unpostedCount, NotificationDetails summary, SummaryDetailBuilder builder) {
        // Create a summary notification when this account has none yet
        if (summary == null) {
            // With no summary yet, a new one is built. If building fails, nothing is posted. The
            // summary is saved before it is built into a notification.
            summary = builder.createSummaryDetail(accountId, mimeType);
            if (summary == null) {
                Logger.warn("NOTIF", "Unable to build empty summary, not posting summary notification");
                return;
            }
            Logger.debug("NOTIF", "Built a new summary notification %d for %d notifications", summary.getNotificationId(), unpostedCount);
        } else {
            builder.setNewMessagesTitle(summary);
            Logger.debug("NOTIF", "Update existing summary notification %d for %d notifications", summary.getNotificationId(), unpostedCount);
        }

        summary.saveTo(dataStore);
        Notification notification = buildNotification(summary);
        postSystemNotification(summary.getNotificationId(), notification);
    }

    private int countActiveNotifications(boolean hubOnly, boolean includeSummary) {
        ensureNotificationManager();

        if (systemNotificationManager != null) {
            StatusBarNotification[] statuses = systemNotificationManager.getActiveNotifications();
            if (hubOnly) {
                return countHubNotifications(statuses, includeSummary);
            }
            // Without hubOnly, every active notification of this app is counted, of any channel
            // and including summaries.
            return statuses.length;
        }
        Logger.warn("NOTIF", "Unable to get posted notifications");
        return 0;
    }

    private int countHubNotifications(StatusBarNotification[] statuses, boolean includeSummary) {
        int count = 0;
        if (statuses.length > 0) {
            for (final StatusBarNotification status : statuses) {
                Notification notification = status.getNotification();
                if (notification.getChannelId().startsWith("blackberry_hub_email")
                        || (notification.getChannelId().startsWith("blackberry_hub_snooze"))) {

                    // Only channels starting with the hub email or snooze prefix are counted.
                    // Group summaries are left out unless includeSummary is set.
                    if (includeSummary || (notification.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                        count += 1;
                    }
                }
            }
        }
        return count;
    }

    @SuppressLint("UseSparseArrays")
    private Map<Long, String> postUnpostedToOpenSlots(int open) {
        Map<Long, String> impactedAccounts = new HashMap<>();
        final List<NotificationDetails> unpostedDetails =
                detailBuilder
                        .getNotificationsByMode(open);

        for (NotificationDetails unposted : unpostedDetails) {
            // Slot fills are marked as reposts, so they do not alert. The map keeps one mime type
            // per account, the last one posted.
            unposted.setRepost(true);

            if (unposted.getTicker() == null) {
                unposted.getCircleIcon();
            }

            // Add notification to the system...
            postNotification(unposted, 0);
            // Keep track of impacted accounts
            impactedAccounts.put(
                    unposted.getAccountId(),
                    unposted.getNotificationMimeType());
        }
        final int totalUnread = countUnreadMessages();

        final int totalPosted = countActiveNotifications(true, false);
        Logger.debug("NOTIF", "postUnpostedNotificationsToOpenSlots: Calculating unread count Total unread:%d, total reposted:%d", totalUnread, totalPosted);
        final int unreadDiff = totalUnread - totalPosted;
        if(totalPosted > 0) {
            repostOldestNotification(unreadDiff);
        }
        // Return the accounts impacted by this operation
        return impactedAccounts;
    }
}
