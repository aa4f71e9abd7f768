/*
 * A notification action event tagged "Suspend" that carries one account id. The static
 * parseAccountIds reads the list of account ids from an intent's extras through IntentExtras.
 * toString prints the tag and the account.
 */
package app.notifications.action;

import android.content.Intent;

import java.util.List;
import java.util.Locale;

public class SuspendEvent extends BaseNotificationAction {
    public SuspendEvent (final long accountId) {
        super("Suspend");
        this.accountId = accountId;
    }

    public static List<Long> parseAccountIds (final Intent intent) {
        return IntentExtras.getAccountIds(intent);
    }

    private long accountId;

    public long getAccountId () {
        return accountId;
    }

    @Override
    public String toString () {
        return String.format(Locale.ROOT,"%s ( acc#=%d )", getTag(), accountId);
    }
}
