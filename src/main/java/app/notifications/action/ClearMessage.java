/*
 * Requests clearing the notification for one message, keeping its account, timestamp and subject
 * alongside the message URI.
 */
package app.notifications.action;

import android.content.Intent;

import java.util.Locale;

public class ClearMessage extends BaseNotificationAction {
    private String messageUri;
    private long accountId;
    private long timestamp;
    private String subject;

    public ClearMessage(final String messageUri, final long accountId, final long timestamp, final String subject) {
        super("Clear");

        this.messageUri = messageUri;
        this.accountId = accountId;
        this.timestamp = timestamp;
        this.subject = subject;

    }

    /**
     * Checks only that the message URI extra exists; the account, timestamp and subject are not
     * required.
     */
    public static boolean isValid(Intent intent) {
        return IntentExtras.hasMessageUri(intent);
    }

    public long getAccountId() {
        return accountId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getMessageUri() {
        return messageUri;
    }

    public String getSubject() {
        return subject;
    }

    @Override
    public String toString() {
        // Prints only the tag and message URI, keeping the subject out of the string.
        return String.format(Locale.ROOT, "%s ( msgEntityUri=%s )",
                getTag(),
                messageUri);
    }
}
