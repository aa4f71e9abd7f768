/*
 * Presents an AccountRepository as an AccountView, locking on the repository object while it
 * gathers mime types across all its accounts.
 */
package app.account;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * AccountView wrapper around an AccountRepository that synchronizes on the repository
 * 
 */
public class SynchronizedAccountCollection implements AccountView {

	private AccountRepository delegate;

	public SynchronizedAccountCollection(AccountRepository delegate) {
		this.delegate = delegate;
	}

    @Override
	public ImmutableList<Long> getIds() {
		// No lock is taken here; the repository's own getIds decides its locking.
		return delegate.getIds();
	}

	@Override
	public List<String> getSendableMimeTypes() {
		List<String> names = new ArrayList<String>();
		synchronized (delegate) {
			// Collects mime types from every account, keeping duplicates. Both id reads happen
			// under the lock.
			if (getIds() != null) {
				for (Long accountId : getIds()) {
					names.addAll(delegate.getAccount(accountId)
						.getSendableMimeTypes());
				}
			}
		}
		return names;
	}

    @Override
    public List<String> getDistinctViewableMimeTypes() {
        List<String> names = new ArrayList<String>();
        synchronized (delegate) {
            ImmutableList<Long> accountIds = getIds();
            if (accountIds != null) {
                for (long accountId : accountIds) {
                    Account2 account = delegate.getAccount(accountId);
                    for(String name: account.getViewableMimeTypes()){
                        if (!names.contains(name)) {
                            names.add(name);
                        }
                    }
                }
            }
        }
        return names;
    }
}
