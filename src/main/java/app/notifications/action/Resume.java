/*
 * Resumes notifications for one account, with a switch for conversation notifications. The static
 * getAccountIds reads target ids from an intent, not from the instance.
 */
package app.notifications.action;

import android.content.Intent;

import java.util.List;
import java.util.Locale;

public class Resume extends BaseNotificationAction {
    private long accountId;
    private final boolean conversationNotifications;

    public Resume(final long accountId, final boolean conversationNotifications) {
        super("Resume");

        this.accountId = accountId;
        this.conversationNotifications = conversationNotifications;
    }

    public static List<Long> getAccountIds(Intent intent) {
        // Shares IntentExtras.getAccountIds with ClearAll, so the single ACCOUNT_ID extra wins
        // over the list and a missing pair yields null.
        return IntentExtras.getAccountIds(intent);
    }

    public long getAccountId() {
        return accountId;
    }

    public boolean isConversationNotifications() {
        return conversationNotifications;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s ( acc#=%d, cnis?=%b )",
                getTag(),
                accountId,
                conversationNotifications);
    }

}
