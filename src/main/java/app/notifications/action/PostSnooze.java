/*
 * Keeps a separate entity account id beside the account id and returns it from getEntityAccountId.
 * It hands both ids to createLevel1Details, along with a fixed expired-snooze type string and a
 * zero last argument. buildNotification reads the subject through the overridden getter, so the
 * leading count is stripped before it reaches the builder.
 */
package app.notifications.action;

import android.content.Intent;

import com.garrobex.hub.notifications.NotificationDetailBuilder;
import com.garrobex.hub.notifications.NotificationDetails;
import com.garrobex.hub.notifications.datastore.NotificationDataStore;
import notify.account.AccountDetailsCache;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reposts a message notification whose snooze has expired, under the entity account it was given.
 */
public class PostSnooze extends AccountNotificationAction {
    private final long entityAccountId;

    public PostSnooze(final long accountId, final long entityAccountId,
                      final String messageUri, final String fromText, final String subjectText,
                      final String bodyText, final String mimeType, final long serverTime) {
        super("PostSnooze", accountId, messageUri, fromText, subjectText, bodyText, mimeType,
                serverTime);

        this.entityAccountId = entityAccountId;

    }

    public static boolean isValid(Intent intent) {
        // Requires eight extras, more than PostNotification. A missing entity account id logs its
        // own message.
        return IntentExtras.hasAccountId(intent) && IntentExtras.hasEntityAccountId(intent)
                && IntentExtras.hasMessageUri(intent) && IntentExtras.hasMimeType(intent)
                && IntentExtras.hasFromText(intent) && IntentExtras.hasSubjectText(intent)
                && IntentExtras.hasBodyText(intent) && IntentExtras.hasServerTime(intent);
    }

    @Override
    public long getEntityAccountId() {
        return entityAccountId;
    }

    @Override
    public NotificationDetails buildNotification(final AccountDetailsCache accountDetailsCache,
                                                 final NotificationDataStore dataStore) {
        return new NotificationDetailBuilder(accountDetailsCache, dataStore).createLevel1Details(getAccountId(), entityAccountId,
                false, getMessageUri(), getServerTime(), null, getSubjectText(),
                getBodyText(), getMimeType(), getFromText(),
                "vnd.bb.notification/vnd.bb.notification-expired-snooze", 0L);
    }

    /**
     * Removes extra information from the subject: "4, original subject" becomes "original subject"
     */
    @Override
    public String getSubjectText() {
        String subject = super.getSubjectText();
        // Anchored at the start: the lazy digits still run to the first comma, and any spaces
        // after it go too. So "12,  Re: lunch" becomes "Re: lunch", while "Re: 12, lunch" is left
        // alone.
        Pattern pluralSubjectPattern = Pattern.compile("^\\d+?,\\s*");
        // The subject must be non-null, since Pattern.matcher rejects a null input.
        Matcher match = pluralSubjectPattern.matcher(subject);
        if (match.find()) {
            StringBuffer tempString = new StringBuffer();
            // An empty replacement drops the matched prefix, and appendTail adds the rest of the
            // subject after it.
            match.appendReplacement(tempString, "");
            match.appendTail(tempString);
            subject = tempString.toString();
        }
        return subject;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s ( acc#=%d, uri=%s )",
                getTag(),
                getAccountId(),
                getMessageUri());
    }

}
