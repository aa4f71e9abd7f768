/*
 * Receives notification tasks, sends each one by its runtime type to a handler, and drives a
 * NotificationCoordinator built from the same cache and store. Two sets of account ids are shared
 * between handlers: suspended ids, kept as Longs and mirrored into the data store, and syncing
 * ids, kept as decimal strings and committed to SharedPreferences. A new message passes a
 * per-account enable check and a duplicate lookup, then repostIfAllowed checks sync state, age and
 * suspension in that order before recording and posting. A restart reloads both sets from storage
 * and resumes accounts whose status check reports true.
 */
package com.garrobex.hub.notifications;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import app.log.Logger;

import app.notifications.action.CancelUndoableAction;
import app.notifications.action.ClearAll;
import app.notifications.action.ClearMessage;
import app.notifications.action.ClearThirdPartyAccount;
import app.notifications.action.ClearThirdPartyMessage;
import app.notifications.action.DeleteNotification;
import app.notifications.action.NotificationAction;
import app.notifications.action.BaseNotificationAction;
import app.notifications.action.OpenMessage;
import app.notifications.action.RemoveAccount;
import app.notifications.action.Restart;
import app.notifications.action.Resume;
import app.notifications.action.RunAction;
import app.notifications.action.SettingsChanged;
import app.notifications.action.StartUndoableAction;
import app.notifications.action.SuspendEvent;
import app.notifications.action.SyncCompleteEvent;
import app.notifications.action.SyncStartEvent;

import com.garrobex.hub.notifications.datastore.NotificationDataStore;

import notify.account.AccountDetailsCache;

import pim.notification.PimNotifications;

import provider.AccountContract;

/**
 * This class syncs with and dispatches event calls to the NotificationCoordinator class.
 */
class NotificationTaskHandler
{
    private final AccountDetailsCache accountManager;
    /**
     * Account ids as decimal strings, matching the preference string set; isMarkedSyncing converts
     * with Long.toString, so entries must use that form.
     */
    Set<String> syncingAccounts;
    /**
     * Loaded from the data store; suspend and resume change this set and the store together, so a
     * restart reload sees the same ids.
     */
    HashSet<Long> suspendedAccounts;
    private final NotificationDataStore dataStore;
    private final NotificationCoordinator coordinator;
    
    /**
     * Needs NotificationService.getAppContext to be available already, because loadSyncingAccounts
     * reads preferences during construction.
     */
    NotificationTaskHandler(final NotificationDataStore aDataStore,
            final AccountDetailsCache aAccountManager)
    {
		accountManager = aAccountManager;
        dataStore = aDataStore;
        coordinator = new NotificationCoordinator(aAccountManager, aDataStore);
        suspendedAccounts = dataStore.getSuspendedAccountIds();
        loadSyncingAccounts();
    }

    private void cancelUndoableAction(final CancelUndoableAction aTask)
    {
        Logger.info("NOTIF", "cancelUndoableAction");
        coordinator.cancelUndoableActionFromNotification(aTask);
    }
    
    private void clear3rdPartyAccount(
            final ClearThirdPartyAccount aTask)
    {
        Logger.info("NOTIF", "clear3rdPartyAccount");
        coordinator.clearAllAccountNotifications(aTask.getAccountId());
    }

    private void clear3rdPartyMessage(final ClearThirdPartyMessage aTask)
    {
        Logger.info("NOTIF", "clear3rdPartyMsg");
        coordinator.clearNotificationForUri(aTask.getMessageUri());
    }

    private void clearAllNotificationsByAccount(final ClearAll aTask)
    {
        Logger.info("NOTIF", "clearAllNotificationsByAccount");
        
        coordinator.clearAccountNotificationsOptional(aTask.getAccountId(), aTask.isExcludeLevel1());
    }
    
    private void clearNotificationByMessage(final ClearMessage aTask)
    {
        Logger.info("NOTIF", "clearNotificationByMessage");
        
        coordinator.clearNotificationForUri(aTask.getMessageUri());

        // Only send a splat update when the message has an account id
        final long accountId = aTask.getAccountId();
        if (accountId != 0L)
        {
            coordinator
                    .sendSplatUpdate(
                            accountId,
                            aTask.getTimestamp(),
                            aTask.getSubject());
        }
    }

    private void deleteAction(final DeleteNotification aTask)
    {
        Logger.info("NOTIF", "deleteAction");
        
        coordinator.handleNotificationDelete(aTask.getNotificationId());
    }

    private void handleSettingsChanged()
    {
        Logger.info("NOTIF", "handleSettingsChanged (will repost all notifications)");

        coordinator.repostAllNotifications(false);
    }

    /**
     * Starts at true and changes only when the account row can be read; a null cursor, no row or
     * any exception all leave it true. Only bit 0x40 of status is tested: 0x41 gives 0x40 > 0, so
     * true, while 0x01 gives 0, so false.
     */
    private boolean isAccountSyncing(final long aAccountId)
    {
        // true unless the account row says otherwise
        boolean result = true;
        final Context appContext = NotificationService.getAppContext();
        final String[] columns = new String[] { "status", };
        final Uri accountItemUri = ContentUris.withAppendedId(AccountContract.ACCOUNT_CONTENT_URI, aAccountId);
    
        try (Cursor cursor = appContext.getContentResolver().query(accountItemUri, columns, null, null, null))
        {
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                    final boolean syncing = (status & 0x40) > 0;
                    result = syncing;
                }
            }
        }
        catch (Exception e)
        {
            // default to true if exception occurs
            Logger.warn(
                    "NOTIF",
                    e, "Exception checking account status.");
            result = true;
        }
        
        return result;
    }
    
    /**
     * The limit is one day in milliseconds and the test is strict. A server time 25 hours ago
     * gives 90,000,000 > 86,400,000, so it is too old; a future server time gives a negative age
     * and passes.
     */
    private boolean isTooOld(final long aServerTime)
    {
        long ageLimitMillis = 86400000L; 
        return (System.currentTimeMillis() - aServerTime) > ageLimitMillis;
    }

    private boolean isSuspended(final long aAccountId)
    {
        // The primitive id is boxed to Long, so it matches the Long entries in the set.
        return suspendedAccounts.contains(aAccountId);
    }

    private void openMessage(final OpenMessage aTask)
    {
        Logger.info("NOTIF", "openMessage");
        coordinator.runActionFromDetails(aTask);
    }
    
    /**
     * The checks run in a fixed order: sync state, then age, then suspension. Each early return
     * drops the notification without recording it. Only details that should alert are recorded,
     * and a suspended account's notification is recorded but not posted unless it is level 1.
     */
    private void repostIfAllowed(final NotificationAction aTask, final long aAccountId)
    {
        // If we're marked as syncing, do a double-check against
        // the account status, because an incorrect 'syncing'
        // state can stall notifications indefinitely
        if (isMarkedSyncing(aAccountId))
        {
            if (isAccountSyncing(aAccountId))
            {
                Logger.info(
                        "NOTIF", 
                        "Notification ignored for account:%d reason:SYNCING, time:%d",
                        aAccountId,
                        aTask.getServerTime());
                return;
            }
            // The stale mark is cleared and committed, and the channel is created, so later posts
            // for this account skip the status query.
            syncCompleteByAccount(new SyncCompleteEvent(aAccountId));
        }

        // If the message is too old, don't waste time posting it
        if (isTooOld(aTask.getServerTime()))
        {
            // A message too old to post still asks the coordinator to repost the oldest
            // notification with unread items.
            coordinator.repostOldestWithUnread();
            Logger.info(
                    "NOTIF",
                    "Notification ignored for account:%d reason:TOO OLD, time:%d",
                    aAccountId,
                    aTask.getServerTime());
            return;
        }

        // Everything is fine - do the post
        final NotificationDetails details = aTask.buildNotification(accountManager, dataStore);
        if (details != null && details.shouldAlert())
        {
            coordinator.recordNotification(details);
            if (details.isLevel1() || (!isSuspended(aAccountId)))
            {
                // Stamped just before posting, so the received time is the post time, not the
                // server time.
                details.setReceivedTime(System.currentTimeMillis());

                coordinator.postNotificationDetails(details);
            }
            else
            {
                Logger.info(
                        "NOTIF",
                        "Skipped posting notification for suspended account");
                
                PimNotifications.updateSplatForAccount(NotificationService.getAppContext(), details.getAccountId(), false);
            }
        }
    }

    /**
     * The enable check runs before any store lookup, so a disabled account never reaches the
     * duplicate check or the coordinator.
     */
    private void postNotification(final NotificationAction aTask)
    {
        Logger.info("NOTIF", "postNotification");
        long accountId = aTask.getAccountId();
        Context context = NotificationService.getAppContext();
        if (!NotificationChannelHelper.isAccountNotificationEnabled(context,accountId))
        {
            //The user has disabled this account in settings, we will not allow this notification
            Logger.info("NOTIF", "Notification rejected for account %d - account disabled by user", accountId);
            return;
        }

        //If the new notification message is a duplicate, we will not display two notifications
        final NotificationDetails details = new NotificationDetailBuilder(accountManager, dataStore).getNotificationByMessageUri(aTask.getMessageUri());
        if (details == null) 
        {
           repostIfAllowed(aTask, accountId);
        }
        else if (details.isHubOwned())
        {
            //If we reread the message from the app, it may have an updated snippet
            String messageUri = aTask.getMimeType();
            details.setBody(messageUri);
            coordinator.postNotificationDetails(details);
        }

    }

    /**
     * The coordinator restarts first, then both sets are reloaded from storage, dropping any
     * in-memory entries that were not stored. The log line lists only the suspended ids, even when
     * the trigger was a syncing entry.
     */
    private void restartNotifications(final Restart aTask)
    {
        coordinator.restartNotifications(aTask.isForce());

        suspendedAccounts = dataStore.getSuspendedAccountIds();
        loadSyncingAccounts();
        if (suspendedAccounts.size() > 0 || syncingAccounts.size() > 0)
        {
            Logger.error("NOTIF",
                    "restartNotifications: %s accounts are still suspended", suspendedAccounts.toString());
            Collection<Long> readOnlySuspended = Collections.unmodifiableCollection(suspendedAccounts);
            Collection<String> readOnlySyncing = Collections.unmodifiableCollection(syncingAccounts);
            HashSet<Long> combinedSet = new HashSet<>();
            combinedSet.addAll(readOnlySuspended);
            // Each syncing entry must be a decimal number, because Long.parseLong throws
            // NumberFormatException otherwise; combining the ids into a set means an account that
            // is both suspended and syncing is handled once.
            combinedSet.addAll((readOnlySyncing.stream().map(Long::parseLong)
                    .collect(Collectors.toSet())));
            
            // The loop walks the copied set, so resume and sync-complete can remove ids from the
            // live sets without changing what is iterated.
            for (long accountId : combinedSet)
            {
                if (isAccountSyncing(accountId))
                {
                    Logger.info(
                            "NOTIF",
                            "Resuming stalled account sync completed for account:%d",
                            accountId);
                    // Resumes with false so no notifications are cleared, then clears the syncing
                    // mark and commits it.
                    resumeNotificationsByAccount(new Resume(accountId, false));
                    syncCompleteByAccount(new SyncCompleteEvent(accountId));
                }
            }
        }
    }

    /**
     * Copies the stored set, because the Android docs forbid changing the set that getStringSet
     * returns; a missing key gives an empty set.
     */
    private void loadSyncingAccounts()
    {
        final Context appContext = NotificationService.getAppContext();
        final SharedPreferences prefs = appContext.getSharedPreferences(
                    "com.garrobex.hub.notifications_preferences", Context.MODE_PRIVATE);
        
        syncingAccounts = new HashSet<>(prefs.getStringSet("mSyncingAccounts", new HashSet<>()));
    }
    
    /**
     * Always writes not-suspended to the store, but clears the account's notifications (passing
     * true) only when the id was really suspended and the task asks for conversation
     * notifications.
     */
    private void resumeNotificationsByAccount(final Resume aTask)
    {
        long accountId = aTask.getAccountId();
        NotificationChannelHelper.createAccountChannelIfNeeded(NotificationService.getAppContext(), accountId, accountManager);
        Logger.info("NOTIF", "resumeNotificationsByAccount: accountId=" + accountId);

        final boolean removed = suspendedAccounts.remove(accountId);
        dataStore.setAccountSuspended(accountId, false);
        if (removed && aTask.isConversationNotifications())
        {
            coordinator.clearAccountNotificationsOptional(accountId, true);
        }
    }

    private void runAction(final RunAction aTask)
    {
        Logger.info("NOTIF", "runAction");
        coordinator.runActionFromDetails(aTask);
    }

    private void startUndoableAction(final StartUndoableAction aTask)
    {
        Logger.info("NOTIF", "startUndoableAction");
        coordinator.startUndoableActionFromNotification(aTask);
    }

    private void suspendNotificationsByAccount(final SuspendEvent aTask)
    {
        long accountId = aTask.getAccountId();
        Logger.info("NOTIF", "suspendNotificationsByAccount: accountId=" + accountId);
        // The id is added in memory and in the store before the coordinator cleans up, so a post
        // arriving later already sees the suspension.
        suspendedAccounts.add(accountId);
        dataStore.setAccountSuspended(accountId, true);
        coordinator.cleanupAccountNotifications(accountId, false);
    }

    /**
     * Tests types in a fixed order and runs only the first match, so a task class extending an
     * earlier-listed type would go to that earlier handler; unknown types are only logged.
     */
    void dispatch(final BaseNotificationAction aTask)
    {
        // Dispatch all tasks
        if (aTask instanceof NotificationAction)
        {
            postNotification((NotificationAction)aTask);
        }
        else if (aTask instanceof ClearAll)
        {
            clearAllNotificationsByAccount((ClearAll)aTask);
        }
        else if (aTask instanceof ClearMessage)
        {
            clearNotificationByMessage((ClearMessage)aTask);
        }
        else if (aTask instanceof SyncStartEvent)
        {
            syncStartByAccount((SyncStartEvent)aTask);
        }
        else if (aTask instanceof SyncCompleteEvent)
        {
            syncCompleteByAccount((SyncCompleteEvent)aTask);
        }
        else if (aTask instanceof RemoveAccount)
        {
            refreshAccountState((RemoveAccount) aTask);
        }
        else if (aTask instanceof SuspendEvent)
        {
            suspendNotificationsByAccount((SuspendEvent)aTask);
        }
        else if (aTask instanceof Resume)
        {
            resumeNotificationsByAccount((Resume)aTask);
        }
        else if (aTask instanceof OpenMessage)
        {
            openMessage((OpenMessage)aTask);
        }
        else if (aTask instanceof DeleteNotification)
        {
            deleteAction((DeleteNotification)aTask);
        }
        else if (aTask instanceof RunAction)
        {
            runAction((RunAction)aTask);
        }
        else if (aTask instanceof StartUndoableAction)
        {
            startUndoableAction((StartUndoableAction)aTask);
        }
        else if (aTask instanceof CancelUndoableAction)
        {
            cancelUndoableAction((CancelUndoableAction)aTask);
        }
        else if (aTask instanceof SettingsChanged)
        {
            handleSettingsChanged();
        }
        else if (aTask instanceof Restart)
        {
            restartNotifications((Restart)aTask);
        }
        else if (aTask instanceof ClearThirdPartyMessage)
        {
            clear3rdPartyMessage((ClearThirdPartyMessage)aTask);
        }
        else if (aTask instanceof ClearThirdPartyAccount)
        {
            clear3rdPartyAccount((ClearThirdPartyAccount)aTask);
        }
        else
        {
            Logger.error("NOTIF", "Unknown Task");
        }
    }

    boolean isMarkedSyncing(final long aAccountId)
    {
        return syncingAccounts.contains(Long.toString(aAccountId));
    }
    
    /**
     * For an account removal it only deletes the account's channel group; it changes neither the
     * suspended nor the syncing set.
     */
    void refreshAccountState(final RemoveAccount aTask)
    {
        Context context = NotificationService.getAppContext();
        NotificationChannelHelper.deleteAccountChannelGroup(context,aTask.accountId);
    }

    @SuppressLint("ApplySharedPref")
    void syncCompleteByAccount(final SyncCompleteEvent aTask)
    {
        Context context = NotificationService.getAppContext();
        final long accountId = aTask.accountId;
        Logger.info("NOTIF", "syncCompleteByAccount: accountId=" + accountId);
        
        // Removing an id that is not present has no effect, but the channel check and the commit
        // still run.
        syncingAccounts.remove(Long.toString(accountId));
        //Create a notification channel for this account
        NotificationChannelHelper.createAccountChannelIfNeeded(context,accountId,accountManager);
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.garrobex.hub.notifications_preferences", Context.MODE_PRIVATE);
        
        final SharedPreferences.Editor editor = prefs.edit();
        
        editor.putStringSet("mSyncingAccounts", syncingAccounts);
        // commit writes to disk before returning, which is why the apply lint warning is
        // suppressed; a later restart reload then sees the updated set.
        editor.commit();
    }

    @SuppressLint("ApplySharedPref")
    void syncStartByAccount(final SyncStartEvent aTask)
    {
        Context context = NotificationService.getAppContext();
        final long accountId = aTask.accountId;
        Logger.info("NOTIF", "syncStartByAccount: accountId=" + accountId);
        
        // Unlike sync completion, starting a sync creates no channel; it only adds the mark and
        // commits it.
        syncingAccounts.add(Long.toString(accountId));
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.garrobex.hub.notifications_preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        
        editor.putStringSet("mSyncingAccounts", syncingAccounts);
        editor.commit();
    }
    
}
