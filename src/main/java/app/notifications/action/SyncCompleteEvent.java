/*
 * A notification action event tagged "SyncComplete" for one account. isSyncComplete only checks
 * that the intent carries an account id extra, and toString prints the tag with the account.
 */
package app.notifications.action;

import android.content.Intent;

import java.util.Locale;

public class SyncCompleteEvent extends BaseNotificationAction {
    public SyncCompleteEvent (long accountId) {
        super("SyncComplete");
        this.accountId = accountId;
    }

    public final long accountId;

    public static boolean isSyncComplete (Intent intent) {
        return IntentExtras.hasAccountId(intent);
    }

    @Override
    public String toString () {
        return String.format(Locale.ROOT,"%s ( acc#=%d )", getTag(), accountId);
    }
}
