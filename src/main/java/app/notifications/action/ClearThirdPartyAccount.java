/*
 * Requests clearing notifications of one third-party account, identified only by its account id.
 */
package app.notifications.action;

import android.content.Intent;

import java.util.Locale;

public class ClearThirdPartyAccount extends BaseNotificationAction {
    private long accountId;

    public ClearThirdPartyAccount(final long accountId) {
        super("Clear3rdPartyAccount");

        this.accountId = accountId;
    }

    public static boolean isValid(Intent intent) {
        // Only the single account-id extra counts; an intent carrying just the id list fails this
        // check.
        return IntentExtras.hasAccountId(intent);
    }

    public long getAccountId() {
        return accountId;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s ( accountId=%d )",
                getTag(),
                accountId);
    }
}
