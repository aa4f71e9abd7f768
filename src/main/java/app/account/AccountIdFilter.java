package app.account;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Filters a collection of accounts.
 */
public class AccountIdFilter extends AccountCollection {
    private List<Long> accountIds;

    /**
     * Constructor.
     *
     * @param accounts   The list of accounts to filter.
     * @param ids        The list of accounts identifiers to include in the collection.
     */
    public AccountIdFilter(final Collection<Account2> accounts,
                           final long... ids) {
        super (accounts);

        accountIds = new ArrayList<>(ids.length);

        for (long id : ids) {
            accountIds.add(id);
        }
    }

    public AccountIdFilter(final Collection<Account2> originalAccounts,
                           final Collection<Account2> availableAccounts,
                           List<Long> ids) {
        super(originalAccounts, availableAccounts);
        // The caller's list is stored as given, so accepting accounts removes ids from that same
        // list.
        this.accountIds = ids;

    }

    @Override
    public boolean acceptsAccount(Account2 account) {
        // Each match consumes one occurrence of the id. A second account with the same id is
        // rejected unless the id was listed twice.
        return accountIds.remove(account.getRecordId());
    }


}
