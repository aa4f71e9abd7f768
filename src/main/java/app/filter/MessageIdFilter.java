package app.filter;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;

import app.account.Account2;
import app.util.AbstractPredicate;

public class MessageIdFilter extends AbstractPredicate<Account2> {
    /**
     * Filled by the constructors; each one clears any earlier contents first.
     */
    private Collection<Long> ids = new ArrayList<>(5);

    /**
     * An empty collection gives a filter that rejects every account.
     */
    public MessageIdFilter(Collection<Long> values) {
        ids.clear();
        ids.addAll(values);
    }

    public MessageIdFilter(long... values) {
        // The varargs form requires at least one id.
        Preconditions.checkArgument(values.length > 0, "Must have at least one id!");
        ids.clear();
        for (final long value : values) {
            ids.add(value);
        }
    }

    /**
     * Picks Account2 whose id belongs to our id list.
     *
     * @param account instance to test
     * @return true if account's id is in our list of ids
     */
    @Override
    public boolean test(Account2 account) {
        // A null account never matches.
        if (account != null) {
            return ids.contains(account.getRecordId());
        } else {
            return false;
        }
    }
}
