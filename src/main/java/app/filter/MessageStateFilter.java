package app.filter;

import app.account.Account2;
import app.util.AbstractPredicate;

/**
 * MessageStateFilter is a predicate that picks accounts that are unified capable.
 */
public class MessageStateFilter extends AbstractPredicate<Account2> {
    /**
     * @param account instance to test
     * @return true if account is unified capable
    */
    @Override
    public boolean test(Account2 account) {
        // Despite the class name, this checks unified capability, not message state.
        return account.isUnifiedCapable();
    }
}
