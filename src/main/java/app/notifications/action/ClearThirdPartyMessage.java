/*
 * Requests clearing the notification of one third-party message, identified only by its message
 * URI.
 */
package app.notifications.action;

import android.content.Intent;

import java.util.Locale;

public class ClearThirdPartyMessage extends BaseNotificationAction {
    private String messageUri;

    public ClearThirdPartyMessage(final String messageUri) {
        super("Clear3rdPartyMessage");

        this.messageUri = messageUri;
    }

    public static boolean isValid(Intent intent) {
        // Passes when the message URI extra is present, whatever its value, and logs an error
        // otherwise.
        return IntentExtras.hasMessageUri(intent);
    }

    public String getMessageUri() {
        return messageUri;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s ( msgEntityUri=%s )",
                getTag(),
                messageUri);
    }
}
