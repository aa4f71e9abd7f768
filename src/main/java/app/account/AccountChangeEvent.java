/*
 * Pairs a change type with the affected account. The getters read the account when called, and the
 * name getter returns the account's type. toString shows only the change type and the account id,
 * for example [reasons: ACCOUNT_ADD; accountId: 5].
 */
package app.account;

import app.query.Pair2;
import com.garrobex.profile.ProfileValue;

/**
 * Contains information about an account change.
 *
 */
public class AccountChangeEvent extends Pair2<AccountChangeEvent.ChangeType, Account2> {

    public AccountChangeEvent(
            ChangeType type, Account2 account) {
        super(type, account);
    }

    public long getAccountId() {
        return getSecond().getRecordId();
    }

    public String getAccountName() {
        return getSecond().getType();
    }

    public ProfileValue getProfileValue() {
        return getSecond().getProfile();
    }

    public boolean isEnabled() {
        return getSecond().getShowSplat();
    }

    @Override
    public String toString() {
        String reasons = "reasons: " + getFirst().name();
        String accountId = "accountId: " + getAccountId();

        return "[" + reasons + "; " + accountId + "]";
    }

    public enum ChangeType {
        ACCOUNT_ADD, ACCOUNT_UPDATE, ACCOUNT_REMOVE
    }

}
