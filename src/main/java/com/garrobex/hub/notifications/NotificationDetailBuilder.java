/*
 * Turns rows from the notification data store into NotificationDetails objects, and creates new
 * details for incoming messages. Each read method gets a cursor from dataStore, moves it to a row
 * and calls readDetails or readDetailsSafely, which lead to buildFromCursor. Rows not flagged
 * is_hub_owned become a bare object holding only id, account and URI. Other rows have their full
 * column set read, then pass through fillActions, which asks a MenuBuilder for tap, view, reply
 * and delete actions and copies per-account alert settings from the AccountDetailsCache. A missing
 * column throws IllegalArgumentException, which is logged and turned into null, and each method
 * that opens a cursor closes it.
 */
package com.garrobex.hub.notifications;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.log.Logger;

import app.notification.actions.NotificationAction;
import app.notification.actions.MenuBuilder;

import com.garrobex.hub.notifications.datastore.NotificationDataStore;

import notify.account.AccountDetailsCache;
import notify.account.AccountNotificationSettings;

/**
 * Keeps no per-row state, so one instance can serve any number of reads; populateFromCursor makes
 * a second instance only to carry a different action flag.
 */
public class NotificationDetailBuilder
{
    /**
     * Source of per-account alert settings; when null, populateAccountDetails only logs and leaves
     * the alert fields as they were.
     */
    protected AccountDetailsCache accountManager;
    /**
     * Supplies every cursor read here and the id counter for new details, and is handed to each
     * MenuBuilder.
     */
    protected NotificationDataStore dataStore;
    /**
     * Handed to each MenuBuilder in fillActions; the public constructor sets it to true, and only
     * the private constructor can set another value.
     */
    protected boolean loadActions;
    
    /**
     * Callers outside this class always get a builder whose MenuBuilder calls receive true.
     */
    public NotificationDetailBuilder(final AccountDetailsCache aAccountManager,
            final NotificationDataStore aDataStore)
    {
        this(aAccountManager, aDataStore, true);
    }

    /**
     * Reads the three columns every row has, then picks the path from the ownership flag; any
     * missing column throws IllegalArgumentException from getColumnIndexOrThrow, which
     * readDetailsSafely catches.
     */
    private NotificationDetails buildFromCursor(final Cursor aCursor, final boolean aLoadActions)
    {
        int notificationId = getIntColumn(aCursor, "notification_id");
        long accountId = getLongColumn(aCursor, "account_id");
        String messageUri = getStringColumn(aCursor, "message_uri");
        NotificationDetails result;
        // getBooleanColumn is true only for exactly 1, so a stored 0 or 2 both take the bare path,
        // which has no actions or account settings.
        if (!getBooleanColumn(aCursor, "is_hub_owned"))
        {
            result = new NotificationDetails(notificationId, accountId, messageUri);
        }
        else
        {
            result = buildDetailsFromCursor(aCursor, notificationId, accountId, messageUri, aLoadActions);
        }
        return result;
    }
    /**
     * Needs both a cache and an entry for the account; if either is absent it logs and returns,
     * leaving colour, title and alert fields unset.
     */
    private void populateAccountDetails(final NotificationDetails aNotification)
    {
        if (accountManager != null)
        {
            AccountNotificationSettings accountDetails = accountManager
                    .getAccountDetails(aNotification.getAccountId());
            if (accountDetails != null)
            {
                // When a custom alert is already shown, the account's LED, vibration, sound and
                // heads-up values are not copied, but colour, title and default alert below still
                // are.
                if (!aNotification.isCustomAlertShown())
                {
                    aNotification.setHasCustomLed(accountDetails.isLedEnabled());
                    aNotification.setLedColor(accountDetails.getLedColor());
                    aNotification.setVibrate(accountDetails.isVibrateEnabled());
                    aNotification.setVibrationCount(accountDetails.getVibrateCount());
                    aNotification.setHasCustomSound(accountDetails.isSoundEnabled());
                    aNotification.setSound(accountDetails.getSoundFileUri());
                    // Runs after populateFromCursor has set headsup_flag, so for rows read from
                    // the store the account's heads-up value replaces the stored flag; any nonzero
                    // value counts as on.
                    aNotification.setHeadsUp(accountDetails.getHeadsUp() != 0);
                }
                
                    aNotification.setColor(accountDetails.getAccountColor());
                    // A summary read back from the store shows its count line again (its subject
                    // holds the account name); the store keeps no title.
                    if (aNotification.isSummary()) {
                        new SummaryDetailBuilder(accountManager, dataStore).setNewMessagesTitle(aNotification);
                    } else {
                        // Non-summary notifications take their title from the account's
                        // notification key.
                        aNotification.setTitle(accountDetails.getNotificationKey());
                    }
                    aNotification.setDefaultAlert(accountDetails.isLedEnabledForAccount());
            }
            else
            {
                Logger.info("NOTIF",
                        "[DetailBuilder]  No account details for account id = %d",
                        aNotification.getAccountId());
            }
        }
        else
        {
            Logger.info("NOTIF", "[DetailBuilder]  Null account manager");
        }
    }
    /**
     * Copies the four action groups (tap, view, reply, delete) from the MenuBuilder result; a null
     * result only logs, leaving every action field unset.
     */
    private void populateActions(final NotificationDetails aNotification,
            final NotificationAction aBuild)
    {
        if (aBuild != null)
        {
           aNotification.setTapIntent(aBuild.getLaunchIntent());
           aNotification.setTapAsService(aBuild.isLaunchAsService());
           aNotification.setActionIntent(aBuild.getViewIntent());
           aNotification.setActionLabel(aBuild.getViewLabel());
           aNotification.setActionIconRes(aBuild.getViewIconRes());
           aNotification.setActionAsService(aBuild.isViewAsService());
           aNotification.setSecondaryIntent(aBuild.getReplyIntent());
           aNotification.setSecondaryLabel(aBuild.getReplyLabel());
           aNotification.setSecondaryIconRes(aBuild.getReplyIconRes());
           aNotification.setSecondaryAsService(aBuild.isReplyAsService());
           aNotification.setDeleteIntent(aBuild.getDeleteIntent());
           aNotification.setTicker(aBuild.getDeleteLabel());
           aNotification.setDeleteIconRes(aBuild.getDeleteIconRes());
           aNotification.setDeleteAsService(aBuild.isDeleteAsService());
            
        }
        else
        {
            Logger.info("NOTIF", "[DetailBuilder]  No actions available");
        }
    }
    /**
     * Skips rows that are not hub-owned, so bare details never get actions or account settings.
     * isSummary must already be set when this runs, because it picks the menu kind;
     * populateFromCursor sets it first, while in createDetails nothing sets it before this call.
     */
    private void fillActions(final NotificationDetails aNotification)
    {
        if (!aNotification.isHubOwned())
        {
            return;
        }
        MenuBuilder builder = new MenuBuilder(dataStore, aNotification.getNotificationId(), this.loadActions,aNotification.getNotificationMimeType());
        NotificationAction build = null;
        // 32 builds the summary menu, 16 the normal one
        if (aNotification.isSummary())
        {
            build = builder.build(aNotification.getEffectiveMimeType(), aNotification.getMessageUri(), 32, aNotification.getEffectiveEntityAccountId());
        }
        else
        {
            build = builder.build(aNotification.getEffectiveMimeType(), aNotification.getMessageUri(), 16, aNotification.getEffectiveEntityAccountId());
        }
        populateActions(aNotification, build);
        // Account settings are applied after the actions, so they overwrite only the alert fields
        // and never the action intents.
        populateAccountDetails(aNotification);
    }
    /**
     * Fills the posting state (repost, heads-up, summary, group and the two times) before
     * fillActions, because fillActions reads the summary flag to pick the menu.
     */
    private NotificationDetails populateFromCursor(final Cursor aCursor,
            final NotificationDetails details, boolean aLoadActions)
    {
        final boolean repost = getBooleanColumn(aCursor, "repost_flag");        
        final boolean headsUp = getBooleanColumn(aCursor, "headsup_flag");
        final boolean summary = getBooleanColumn(aCursor, "summary_flag");
        final String groupKey = getStringColumn(aCursor, "group_key");
        final long receivedTime = getLongColumn(aCursor, "received_time");
        final long postTime = getLongColumn(aCursor, "post_time");
        

        details.setRepost(repost);
        details.setHeadsUp(headsUp);
        details.setSummary(summary);
        details.setGroupKey(groupKey);
        details.setReceivedTime(receivedTime);
        details.setPostTime(postTime);
        
        // A new builder carries aLoadActions to MenuBuilder, so a caller's per-call flag takes
        // effect without changing this instance's loadActions.
        new NotificationDetailBuilder(accountManager, dataStore, aLoadActions).fillActions(details);
        return details;
    }
    /**
     * Always asks for actions; only getNotificationByIdWithFlag can pass false.
     */
    private NotificationDetails readDetails(final Cursor aCursor)
    {
        return readDetailsSafely(aCursor, true);
    }
    /**
     * Only IllegalArgumentException, which is what getColumnIndexOrThrow throws, is caught and
     * becomes null; callers skip null rows, and any other exception reaches the caller.
     */
    private NotificationDetails readDetailsSafely(final Cursor aCursor, final boolean aLoadActions)
    {
        NotificationDetails result = null;

        try
        {
            result = buildFromCursor(aCursor, aLoadActions);
        }
        catch (IllegalArgumentException ex)
        {
            // Tell the developer what data is missing from the cursor.
            Logger.error("NOTIF", ex, "[DetailBuilder] column missing from notification cursor");
        }

        return result;
    }
	/**
	 * Only the value 1 counts as true; 0 and every other integer read false.
	 */
	private boolean getBooleanColumn(final Cursor aCursor, String aColumn) {
		return getIntColumn(aCursor, aColumn)==1;
	}
	private int getIntColumn(final Cursor aCursor, String aColumn) {
		return aCursor.getInt(aCursor
		        .getColumnIndexOrThrow(aColumn));
	}
    private Long getLongColumn(final Cursor aCursor, String aColumn) {
		return aCursor.getLong(aCursor
		        .getColumnIndexOrThrow(aColumn));
	}
	private String getStringColumn(final Cursor aCursor, String aColumn) {
		return aCursor.getString(aCursor
		        .getColumnIndexOrThrow(aColumn));
	}
	/**
	 * Reads the full column set for hub-owned rows; message_state is passed to the constructor as
	 * the conversation state, and level1 is passed in and then set again.
	 */
	private NotificationDetails buildDetailsFromCursor(final Cursor aCursor,
			int notificationId, long accountId, String messageUri, final boolean aLoadActions) {
		final String mimeType = getStringColumn(aCursor, "mime_type");
        final long serverTime = getLongColumn(aCursor, "server_time");
        final String senderUri = getStringColumn(aCursor, "sender_uri");
        final long conversationState = getLongColumn(aCursor, "message_state");
        final String senderName = getStringColumn(aCursor, "sender");
        final String senderEmail = getStringColumn(aCursor, "sender_email");
        final String subject = getStringColumn(aCursor, "subject");
        final String body = getStringColumn(aCursor, "body");
        final String notificationMimeType = getStringColumn(aCursor, "notification_mime_type");
        final long entityAccountId = getLongColumn(aCursor, "entity_account_id");
        final boolean level1 = getBooleanColumn(aCursor, "level1_flag");
        final NotificationDetails result = new NotificationDetails(notificationId,accountId, entityAccountId, level1, messageUri, serverTime, senderUri,
                senderName, senderEmail, subject, body, mimeType, notificationMimeType, conversationState);
        result.setLevel1(level1);
    
        return populateFromCursor(aCursor, result, aLoadActions);
	}

    /**
     * A null cursor gives an empty list, never null. Rows whose columns cannot be read are dropped
     * rather than ending the loop, and the finally block closes the cursor even if a row throws
     * something else.
     */
    private List<NotificationDetails> readAll(final Cursor aCursor)
    {
        List<NotificationDetails> detailsList = new ArrayList<NotificationDetails>();

        if (aCursor != null)
        {
            try
            {
                // moveToNext starts from the cursor's current position, so a fresh cursor at -1
                // yields every row from the first.
                while (aCursor.moveToNext())
                {
                    NotificationDetails details = readDetails(aCursor);
                    if (details != null)
                    {
                        detailsList.add(details);
                    }
                }
            }

            finally
            {
                aCursor.close();
            }
        }

        return detailsList;
    }

    /**
     * Reads only the first row of the account's unposted notifications, ordered by aOldestFirst;
     * returns null for a null cursor, no rows or a row with a missing column.
     */
    private NotificationDetails loadEdgeNotification(final long aAccountId, final boolean aOldestFirst)
    {
        NotificationDetails result = null;
        Cursor cursor = dataStore.getUnpostedForAccount(aAccountId, aOldestFirst);
        if (cursor != null)
        {
            try
            {
                if (cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    result = readDetails(cursor);
                    if (result != null)
                    {
                        Logger
                                .info(
                                    "NOTIF",
                                    "[DetailBuilder]  Retrieved %s notification with id %d",
                                    aOldestFirst ? "newest" : "oldest",
                                    result.getNotificationId());
                    }
                }
                else
                {
                    Logger.info(
                            "NOTIF",
                            "[DetailBuilder]  Failed to retrieve %s notification",
                            aOldestFirst ? "newest" : "oldest");
                }
            }
            finally
            {
                cursor.close();
            }
        }
        else
        {
            Logger.info(
                    "NOTIF",
                    "[DetailBuilder]  Failed to retrieve %s notification",
                    aOldestFirst ? "newest" : "oldest");
        }

        return result;
    }

    /**
     * Takes a fresh id from the store's counter, so each call uses up one id even if the result is
     * never posted.
     */
    public NotificationDetails createDetails(final long aAccountId,final long aEntityAccountId,
            final String aMessageUri, final long aServerTime, final String aFromUri,
            final String aFromName, final String aFromAddress, final String aSubject,
            final String aBody, final String aMimeType, final String aAlertUri, final long aMessageState)
    {
        NotificationDetails result = null;
        final int notificationId =  NotificationDetails.nextCounter(dataStore);

        result = new NotificationDetails(notificationId, aAccountId, aEntityAccountId, aMessageUri, aServerTime, aFromUri,
                aFromName, aFromAddress, aSubject, aBody, aMimeType, null, aAlertUri, aMessageState);

            // Adds actions and account settings only if the new object reports hub ownership;
            // otherwise it is returned bare.
            fillActions(result);
        
        return result;
    }

    /**
     * Same flow as createDetails, but it also passes the level-1 flag and a notification MIME type
     * to the constructor.
     */
    public NotificationDetails createLevel1Details(final long aAccountId, final long aEntityAccountId, final boolean aLevel1,
            final String aMessageUri, final long aServerTime, final String aFromUri,
            final String aFromName, final String aSubject, final String aBody,
            final String aMimeType, final String aNotificationMimeType, final long aMessageState)
    {
        NotificationDetails result = null;
        final int notificationId =  NotificationDetails.nextCounter(dataStore);

        result = new NotificationDetails(notificationId, aAccountId, aEntityAccountId, aLevel1,
                aMessageUri, aServerTime, aFromUri, aFromName, aSubject, aBody, aMimeType, aNotificationMimeType,
                aMessageState);
            
        fillActions(result);
        
        return result;
    }

    /**
     * Returns a bare object with a new id, with no actions or account settings.
     */
    public NotificationDetails createDetailsForMessage(
            final long accountId, final String messageUri)
    {
        final int notificationId =  NotificationDetails.nextCounter(dataStore);
        return new NotificationDetails(notificationId, accountId, messageUri);
    }

    /**
     * Reads every unposted notification, then prefers one whose account appears again later in the
     * list. Example with accounts [5, 7, 7]: 5 has no later match, while 7 at index 1 matches
     * index 2, so the second item is chosen. With [5, 7] there is no pair and the first item is
     * chosen. The scan compares every pair, so its cost grows with the square of the count.
     */
    NotificationDetails getNotificationToPurge()
    {
        NotificationDetails result = null;
        Cursor cursor = dataStore.getUnpostedNotifications();
        if (cursor != null)
        {
            try
            {
                if (cursor.getCount() > 0)
                {
                    List<NotificationDetails> detailsList = new ArrayList<NotificationDetails>();

                    while (cursor.moveToNext())
                    {
                        NotificationDetails details = readDetails(cursor);

                        if (details != null)
                        {
                            detailsList.add(details);
                        }
                    }

                    // Prefer the first notification whose account has more than one
                    outer: for (int i = 0; i < detailsList.size(); ++i)
                    {
                        NotificationDetails details = detailsList.get(i);

                        for (int j = i + 1; j < detailsList.size(); ++j)
                        {
                            NotificationDetails otherDetails = detailsList.get(j);
                            if (details.getAccountId() == otherDetails.getAccountId())
                            {
                                result = details;
                                break outer;
                            }
                        }
                    }

                    // The list can be empty even when the cursor had rows, if every row failed its
                    // column read; result then stays null.
                    if (result == null && !detailsList.isEmpty())
                    {
                        result = detailsList.get(0);
                    }
                    
                    if (result != null)
                    {
                        Logger
                                .debug(
                                    "NOTIF",
                                    "[DetailBuilder]  Purging notification with id %d",
                                    result.getNotificationId());
                    }
                }
                else
                {
                    Logger.debug(
                            "NOTIF",
                            "[DetailBuilder]  Failed to retrieve notification to purge");
                }
            }
            finally
            {
                cursor.close();
            }
        }
        else
        {
            Logger.info(
                    "NOTIF",
                    "[DetailBuilder]  Failed to retrieve oldest notification");
        }

        return result;
    }


    /**
     * Returns an empty list, never null, when the store gives no cursor.
     */
    List<NotificationDetails> getAccountNotifications(final long aAccountId)
    {
        return readAll(dataStore.getNotificationsForAccount(aAccountId));
    }
    
    /**
     * Builds lightweight details from only the sender and subject columns, with no actions or
     * account settings. A missing column returns null rather than an empty list, so callers must
     * tell the two apart.
     */
    List<NotificationDetails> getNotificationSummaries(
            final long aEntityAccountId,
            final int aSuppressedCount)
    {
        List<NotificationDetails> result = null;
        try (Cursor notifications = dataStore.queryAccountNotifications(aEntityAccountId, false, aSuppressedCount))
        {
            result = new ArrayList<NotificationDetails>(notifications.getCount());
            while (notifications.moveToNext())
            {
                String sender = notifications.getString(notifications.getColumnIndexOrThrow("sender"));
                String subject = notifications.getString(notifications.getColumnIndexOrThrow("subject"));
                NotificationDetails details = new NotificationDetails(subject,sender);
                // Rows are visited in order from position 0, so each position equals the list's
                // current size and the insert acts as an append.
                result.add(notifications.getPosition(),details);
            }
        }
        catch (IllegalArgumentException ex)
        {
            // Tell the developer what data is missing from the cursor.
            Logger.error("NOTIF", ex, "[DetailBuilder] column missing from notification cursor");
            result = null;
        }

        return result;
    }

    NotificationDetails getNewestNotification(final long aAccountId)
    {
        return loadEdgeNotification(aAccountId, true);
    }

    NotificationDetails getNotificationById(final int aId)
    {
        return getNotificationByIdWithFlag(aId, true);
    }

    /**
     * Reads only the first matching row. aLoadActions reaches MenuBuilder through the builder made
     * in populateFromCursor. A null cursor is logged as an error, while no rows is only info.
     */
    NotificationDetails getNotificationByIdWithFlag(final int aId, boolean aLoadActions)
    {
        NotificationDetails result = null;
        Cursor cursor = dataStore.getNotificationById(aId);
        if (cursor != null)
        {
            try
            {
                if (cursor.getCount() > 0)
                {
                    Logger.info(
                            "NOTIF",
                            "[DetailBuilder]  Retrieved notification details with id %d",
                            aId);
                    cursor.moveToFirst();

                    result = readDetailsSafely(cursor, aLoadActions);
                }
                else
                {
                    Logger
                            .info(
                                "NOTIF",
                                "[DetailBuilder]  No existing notification with id %d",
                                aId);
                }
            }
            finally
            {
                cursor.close();
            }
        }
        else
        {
            Logger
                    .error(
                            "NOTIF",
                            "[DetailBuilder]  Failed to retrieve notification details with id %d",
                            aId);
        }
        return result;
    }

    /**
     * Only the first matching row is read; the task handler uses a non-null result to treat a new
     * message as a duplicate.
     */
    NotificationDetails getNotificationByMessageUri(final String aMessageUri)
    {
        NotificationDetails result = null;
        Cursor cursor = dataStore.getNotificationByUri(aMessageUri);
        if (cursor != null)
        {
            try
            {
                if (cursor.getCount() > 0)
                {
                    Logger
                            .info(
                                "NOTIF",
                                "[DetailBuilder]  Retrieved notification details with messageUri %s",
                                aMessageUri);
                    cursor.moveToFirst();

                    result = readDetails(cursor);
                }
                else
                {
                    Logger
                            .debug(
                                "NOTIF",
                                "[DetailBuilder]  No existing notification for messageUri %s",
                                aMessageUri);
                }
            }
            finally
            {
                cursor.close();
            }
        }
        else
        {
            Logger
                    .error(
                            "NOTIF",
                            "[DetailBuilder]  Failed to retrieve notification details with messageUri %s",
                            aMessageUri);
        }
        return result;
    }

    /**
     * Shares loadEdgeNotification with getNewestNotification; the two differ only in the ordering
     * flag they pass.
     */
    NotificationDetails getOldestNotification(final long aAccountId)
    {
        return loadEdgeNotification(aAccountId, false);
    }

    /**
     * Reads only the first summary row for the account, through the same readDetails path, so
     * summary rows get the summary menu and the summary title.
     */
    NotificationDetails getAccountSummary(final long aAccountId)
    {
        NotificationDetails result = null;
        Cursor cursor = dataStore.getAccountSummaries(aAccountId);
        if (cursor != null)
        {
            try
            {
                if (cursor.getCount() > 0)
                {
                    Logger.debug(
                            "NOTIF",
                            "[DetailBuilder]  Retrieved summary details for account id %d",
                            aAccountId);
                    cursor.moveToFirst();

                    result = readDetails(cursor);
                }
                else
                {
                    Logger
                            .debug(
                                    "NOTIF",
                                    "[DetailBuilder]  Failed to retrieve summary details for account id %d",
                                    aAccountId);
                }
            }
            finally
            {
                cursor.close();
            }
        }
        else
        {
            Logger
                    .info(
                            "NOTIF",
                            "[DetailBuilder]  Failed to retrieve summary details for account id %d",
                            aAccountId);
        }
        return result;
    }
    
    /**
     * Java skips close for a null resource in try-with-resources, and the loop checks for null, so
     * a missing cursor gives an empty list.
     */
    List<NotificationDetails> getNotificationsByMode(final int aMode)
    {
        List<NotificationDetails> result = new ArrayList<>();            

            try (final Cursor cursor = dataStore.getUnpostedHubNotifications(aMode))
            {
                while (cursor != null && cursor.moveToNext())
                {               
                    NotificationDetails details = readDetails(cursor);
                    if (details != null)
                    {
                        result.add(details);
                    }
                }
            }
            return result;
    }
    /**
     * Used by the public constructor with true and by populateFromCursor with a per-call flag.
     */
    private NotificationDetailBuilder(final AccountDetailsCache aAccountManager,
            final NotificationDataStore aDataStore, final boolean aLoadActions)
    {
        accountManager = aAccountManager;
        dataStore = aDataStore;
        loadActions = aLoadActions;
    }
    
    
}
