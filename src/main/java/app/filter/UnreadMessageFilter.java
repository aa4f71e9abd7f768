/*
 * Accepts accounts whose isUnread returns true; the account must be non-null.
 */
package app.filter;

import app.account.Account2;
import app.util.AbstractPredicate;

public class UnreadMessageFilter extends AbstractPredicate<Account2> {
    @Override
    public boolean test(Account2 account) {
        return account.isUnread();
    }
}
