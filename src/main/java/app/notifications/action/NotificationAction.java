/*
 * Contract for actions that post a notification for a message. They expose the message fields and
 * build NotificationDetails from an account cache and a data store.
 */
package app.notifications.action;

import com.garrobex.hub.notifications.NotificationDetails;
import com.garrobex.hub.notifications.datastore.NotificationDataStore;
import notify.account.AccountDetailsCache;

public interface NotificationAction {
    String getMessageUri();

    long getAccountId();

    long getServerTime();

    long getEntityAccountId();

    String getMimeType();

    NotificationDetails buildNotification(AccountDetailsCache accountDetailsCache,
                                          NotificationDataStore dataStore);
}
