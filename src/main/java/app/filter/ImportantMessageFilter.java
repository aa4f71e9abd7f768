/*
 * Accepts accounts whose isUnifiedDisplayed returns true; the account must be non-null.
 */
package app.filter;

import app.account.Account2;
import app.util.AbstractPredicate;

public class ImportantMessageFilter extends AbstractPredicate<Account2> {
    @Override
    public boolean test(Account2 account) {
        return account.isUnifiedDisplayed();
    }
}
