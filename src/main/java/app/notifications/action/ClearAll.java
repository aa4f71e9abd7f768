package app.notifications.action;

import android.content.Intent;

import java.util.List;
import java.util.Locale;

/**
 * Requests clearing notifications for one account, with an excludeLevel1 switch. The static
 * getAccountIds reads the target ids from an intent rather than from the instance.
 */
public class ClearAll extends BaseNotificationAction {
    private long accountId;
    private final boolean excludeLevel1;

    public ClearAll(final long accountId, final boolean excludeLevel1) {
        super("ClearAll");

        this.accountId = accountId;
        this.excludeLevel1 = excludeLevel1;
    }

    public static List<Long> getAccountIds(Intent intent) {
        // Returns null when neither account extra is present; IntentExtras.getAccountIds decides
        // the precedence between a single id and a list.
        return IntentExtras.getAccountIds(intent);
    }

    public long getAccountId() {
        return accountId;
    }

    public boolean isExcludeLevel1() {
        return excludeLevel1;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s ( accountId=%d, excludeLevel1=%b )",
                getTag(),
                accountId,
                excludeLevel1);
    }
}
