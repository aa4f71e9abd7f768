/*
 * A notification action event tagged "SyncStart" for one account. isSyncStart only checks that the
 * intent carries an account id extra, and toString prints the tag with the account.
 */
package app.notifications.action;

import android.content.Intent;

import java.util.Locale;

public class SyncStartEvent extends BaseNotificationAction {

    public SyncStartEvent (long accountId) {
        super("SyncStart");
        this.accountId = accountId;
    }

    public final long accountId;

    public static boolean isSyncStart (Intent intent) {
        return IntentExtras.hasAccountId(intent);
    }

    @Override
    public String toString () {
        return String.format(Locale.ROOT,"%s ( acc#=%d )", getTag(), accountId);
    }
}
