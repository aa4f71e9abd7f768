package app.filter;

import app.account.Account2;
import app.util.AbstractPredicate;

public class FlaggedMessageFilter extends AbstractPredicate<Account2> {
    @Override
    public boolean test(Account2 account) {
        // account must be non-null: an account that takes folders (the capability FolderActivity2
        // checks before a move).
        return account.hasCapabilityBit26();
    }
}
