/*
 * Identifies an account to remove by its id; the public final accountId is read directly, with no
 * getter.
 */
package app.notifications.action;

import android.content.Intent;

import java.util.Locale;

public class RemoveAccount extends BaseNotificationAction {
    public final long accountId;

    public RemoveAccount(final long accountId) {
        super("RemoveAccount");

        this.accountId = accountId;
    }

    public static boolean isValid(Intent intent) {
        // Accepts only the single account-id extra.
        return IntentExtras.hasAccountId(intent);
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s ( acc#=%d )",
                getTag(),
                accountId);
    }
}
