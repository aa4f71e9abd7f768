/*
 * Builds the notification for a third-party message from just its account and message URI. The
 * sender, subject, body and mime type stay null, and createDetailsForMessage receives only the
 * account id and URI.
 */
package app.notifications.action;

import android.content.Intent;

import com.garrobex.hub.notifications.NotificationDetailBuilder;
import com.garrobex.hub.notifications.NotificationDetails;
import com.garrobex.hub.notifications.datastore.NotificationDataStore;
import notify.account.AccountDetailsCache;

import java.util.Locale;

public class Handle3rdPartyMessage extends AccountNotificationAction {

    public Handle3rdPartyMessage(final long accountId, final String messageUri) {
        // Stamps the server time with the current clock at construction and passes flag false, the
        // only subclass here to do so.
        super("Handle3rdPartyMsg", accountId, messageUri, null, null, null, null,
                System.currentTimeMillis(), false);
    }

    public static boolean isValid(Intent intent) {
        return IntentExtras.hasAccountId(intent) && IntentExtras.hasMessageUri(intent);
    }

    @Override
    public NotificationDetails buildNotification(final AccountDetailsCache accountDetailsCache,
                                                 final NotificationDataStore dataStore) {
        return new NotificationDetailBuilder(accountDetailsCache, dataStore)
                .createDetailsForMessage(getAccountId(), getMessageUri());
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s ( accountId=%d, messageUri=%s )",
                getTag(),
                getAccountId(),
                getMessageUri());
    }
}
