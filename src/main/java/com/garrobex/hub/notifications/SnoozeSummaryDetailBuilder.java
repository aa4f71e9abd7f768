/*
 * Produces the title and body of the snooze account's summary notification. It reuses
 * SummaryDetailBuilder's detail creation and overrides only setNewMessagesTitle, which counts the
 * account's stored notifications with the flag false.
 */
package com.garrobex.hub.notifications;

import android.content.Context;
import android.content.res.Resources;

import notify.account.AccountDetailsCache;
import com.garrobex.hub.R;
import com.garrobex.hub.notifications.datastore.NotificationDataStore;

@SuppressWarnings("PMD.UseUtilityClass")
public class SnoozeSummaryDetailBuilder extends SummaryDetailBuilder {

    SnoozeSummaryDetailBuilder(AccountDetailsCache accountMgr, NotificationDataStore dataStore) {
        super(accountMgr, dataStore);
    }

    @Override
    public void setNewMessagesTitle(NotificationDetails details) {
        int count=dataStore.countNotificationsForAccount(details.getAccountId(), false);
        String message;
        Context context = NotificationService.getAppContext();
        Resources res = context.getResources();
        // The count fills the expired-snooze title format, and the body is a fixed resource
        // string.
        message = String.format(res.getString(R.string.summary_expired_snooze_title), count);
        details.setTitle(message);
        details.setBody(res.getString(R.string.summary_expired_snooze_text));
    }
}
