/*
 * Builds summary NotificationDetails for one account and fills an inbox-style expansion with
 * per-message lines. createDetails takes a counter from the data store, marks the details as a
 * summary, sets the title from the account's notification count, attaches a tap action built from
 * the tuple URI, and copies color, icon, LED, vibration and sound from the account settings. When
 * the account manager or the account's settings are missing, it returns null. addInboxLines reads
 * the title set earlier and uses it as the inbox summary text.
 */
package com.garrobex.hub.notifications;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import androidx.core.app.NotificationCompat;

import notify.account.AccountDetailsCache;
import notify.account.AccountNotificationSettings;
import app.notification.actions.MenuBuilder;
import app.notification.actions.NotificationAction;
import com.garrobex.hub.R;
import com.garrobex.hub.notifications.datastore.NotificationDataStore;
import app.log.Logger;

import java.util.List;

@SuppressWarnings("PMD.UseUtilityClass")
public class SummaryDetailBuilder extends NotificationDetailBuilder {

    SummaryDetailBuilder(AccountDetailsCache accountManager, NotificationDataStore dataStore) {
        super(accountManager, dataStore);
    }

    /**
     * Builds an action for the URI through MenuBuilder and copies its launch intent and service
     * flag into the details. When no action is built, no tap intent is set here.
     */
    private void applyContentAction(long accountId, String uri, NotificationDetails details) {
        MenuBuilder builder = new MenuBuilder(dataStore,
                details.getNotificationId(), details.getNotificationMimeType());
        NotificationAction action = builder.build(uri, null,
                32, accountId);
        if (null != action) {
            Logger.logIntent("NOTIF", action.getLaunchIntent(),"[SummaryDetailBldr] content intent: ");
            details.setTapIntent(action.getLaunchIntent());
            // The tap starts as a service exactly when the built action's launch item does.
            details.setTapAsService(action.isLaunchAsService());
        } else {
            Logger.info("NOTIF", "[SummaryDetailBldr] null action object");
        }
    }

    /**
     * Bolds searchString's length of characters starting at indexOffset; for example, an offset of
     * 0 and "Ann" bold characters 0 to 3.
     */
    private void applyBoldSpan(Spannable span, int indexOffset, String searchString) {
        span.setSpan(new StyleSpan(Typeface.BOLD), indexOffset, indexOffset + searchString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Only the account id and tuple URI are given, with item id -1 and the other fields empty.
     * Like createDetails, it can return null.
     */
    NotificationDetails createSummaryDetail(long accountId, String tupleUri) {
        return createDetails(accountId, -1, false, null, 0L,
                null, null, null, null, tupleUri, null, 0L);
    }

    void addInboxLines(NotificationCompat.InboxStyle inboxStyle, NotificationDetails details) {
        Context appContext = NotificationService.getAppContext();
        // Requests the account's summaries with a count of 5, one inbox line each.
        List<NotificationDetails> notifications = getNotificationSummaries(details.getAccountId(), 5);
        if (null == inboxStyle) {
            Logger.error("NOTIF", "[SummaryDetailBldr] Unexpected null InboxStyle");
        } else if (null != notifications) {
            String pattern = appContext.getResources().getString(R.string.summary_expanded);
            // The sender's start in each formatted line is taken as the placeholder's position in
            // the raw pattern, since the text before it is copied unchanged.
            int offset=pattern.indexOf("%1$s");
            for (NotificationDetails data : notifications) {
                String recipients = data.getSender();
                String subject = data.getSubject();
                // A null or empty subject is replaced by the no-subject string. A null sender is
                // still formatted, but no bold span is applied.
                if ((null == subject) || subject.isEmpty()) {
                    subject = appContext.getResources().getString(R.string.no_subject);
                }

                String s = appContext.getResources().getString(R.string.summary_expanded, recipients, subject);
                Spannable span = new SpannableString(s);
                if (null!=recipients) {
                    applyBoldSpan(span, offset, recipients);
                }
                inboxStyle.addLine(span);
            }
            // Uses the title that createDetails set through setNewMessagesTitle.
            inboxStyle.setSummaryText(details.getTitle());
        }
    }

    public void setNewMessagesTitle(NotificationDetails details) {
        Context context = NotificationService.getAppContext();
        // Counts the account's stored notifications with the flag true, unlike the snooze
        // override.
        int count = dataStore.countNotificationsForAccount(details.getAccountId(), true);
        String title = String.format(context.getResources().getString(R.string.new_messages), count);
        details.setTitle(title);
    }

    public NotificationDetails createDetails(long accountId, long itemId, boolean newTuple, String sender,
                                     long sentTime, String messageId, String subject, String replies,
                                     String preview, String tupleUri, String mimeType, long tupleId) {
        // The counter is taken from the data store before anything else, even when null is
        // returned later.
        int counter = NotificationDetails.nextCounter(dataStore);
        NotificationDetails details = new NotificationDetails(counter,
                accountId, itemId, newTuple, sender, sentTime, messageId, subject,
                replies, preview, tupleUri, mimeType, tupleId);
        details.setSummary(true);
        // The title is set before the account checks, so the data store is queried even when the
        // result turns out to be null.
        setNewMessagesTitle(details);

        applyContentAction(accountId, tupleUri, details);
        if (null != accountManager) {
            AccountNotificationSettings settings = accountManager.getAccountDetails(accountId);
            if (null != settings) {
                details.setColor(settings.getAccountColor());
                details.setCircleIcon(settings.createDefaultIcon());
                details.setLedColor(settings.getLedColor());
                // The subject is replaced by the account's notification key.
                details.setSubject(settings.getNotificationKey());
                details.setVibrationCount(settings.getVibrateCount());
                details.setSound(settings.getSoundFileUri());
            } else {
                Logger.info("NOTIF", "[SummaryDetailBldr] null account details");
                details = null;
            }
        } else {
            Logger.info("NOTIF", "[SummaryDetailBldr] null account manager");
            details = null;
        }
        return details;
    }
}
