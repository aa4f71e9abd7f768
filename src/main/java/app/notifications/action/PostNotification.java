/*
 * Represents posting a notification for a new message in an account. Besides the shared message
 * fields, it keeps the sender, title, channel and received time. buildNotification passes all of
 * these, in the builder's own argument order, to createDetails. It uses the constructor that sets
 * the flag to true.
 */
package app.notifications.action;

import android.content.Intent;

import com.garrobex.hub.notifications.NotificationDetailBuilder;
import com.garrobex.hub.notifications.NotificationDetails;
import com.garrobex.hub.notifications.datastore.NotificationDataStore;
import notify.account.AccountDetailsCache;

import java.util.Locale;

public class PostNotification extends AccountNotificationAction {

    private String channel;
    private String sender;
    private String title;
    private long receivedTime;

    public PostNotification(final long accountId, final String messageUri, final String fromText,
                            final String sender, final String subjectText, final String title,
                            final String bodyText, final String mimeType, final long serverTime,
                            final String channel, final long receivedTime) {
        super("PostNotification", accountId, messageUri, fromText, subjectText, bodyText, mimeType,
                serverTime);

        this.sender = sender;
        this.title = title;
        this.channel = channel;
        this.receivedTime = receivedTime;
    }

    public static boolean isValid(Intent intent) {
        // Requires the account id, message URI, mime type and subject extras. From, body and
        // server time may be absent, and only the first missing required extra is logged.
        return IntentExtras.hasAccountId(intent) && IntentExtras.hasMessageUri(intent)
                && IntentExtras.hasMimeType(intent) && IntentExtras.hasSubjectText(intent);
    }

    @Override
    public NotificationDetails buildNotification(final AccountDetailsCache accountDetailsCache,
                                                 final NotificationDataStore dataStore) {
        // Passes -1L as the second argument and interleaves inherited getters with this class's
        // fields, so a change to either parameter list must keep the two in step.
        return new NotificationDetailBuilder(accountDetailsCache, dataStore).createDetails(
                getAccountId(), -1L, getMessageUri(), getServerTime(), sender, getSubjectText(), title,
                getBodyText(), getMimeType(), getFromText(), channel, receivedTime);
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s ( acc#=%d, uri=%s )",
                getTag(),
                getAccountId(),
                getMessageUri());
    }

}
