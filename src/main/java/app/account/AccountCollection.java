package app.account;

import android.text.TextUtils;

import app.log.Logger;
import app.util.Predicate;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents a (potentially filtered) subset of all the accounts that the system knows about.
 * 
 * This collection has no implementation of the filter. Subclasses such as {@link FilteredAccountCollection} decide which accounts are accepted.
 * 
 */
public abstract class AccountCollection implements AccountView {

	private static final String TAG = "AccountBehavior";

	/**
	 * Both maps are keyed by record id. The cache also keeps accepted accounts that the status
	 * check leaves out of the listed map.
	 */
	private final ConcurrentHashMap<Long, Account2> accounts;
	private final ConcurrentHashMap<Long, Account2> cachedAccounts;

    @Override
    public ImmutableList<Long> getIds() {
        List<Long> arrayList = new ArrayList<Long>();
        arrayList.addAll(accounts.keySet());
        return ImmutableList.copyOf(arrayList);
    }

    @Override
    public List<String> getSendableMimeTypes() {
        List<String> names = new ArrayList<String>();
        for (Account2 account : accounts.values()) {
            names.addAll(account.getSendableMimeTypes());
        }
        return names;
    }

    @Override
    public List<String> getDistinctViewableMimeTypes() {
        List<String> names = new ArrayList<String>();
        for (Account2 account : accounts.values()) {
            for(String name: account.getViewableMimeTypes()){
                if (!names.contains(name)) {
                    names.add(name);
                }
            }
        }
        return names;

    }
    /**
     * The id must be listed, otherwise get returns null and the call throws NullPointerException.
     */
    public int getAccountColor(long accountId) {
		return accounts.get(accountId).getColor();
	}
	
	public ImmutableList<Account2> getAccounts() {
		return ImmutableList.copyOf(new ArrayList<Account2>(accounts.values()));
	}

	/**
	 * Subclasses implement this to determine whether a given account should be considered enabled or filtered out.
	 * 
	 * @param account
	 *            Account to consider.
	 * @return {@code true} if the account should be considered, or {@code false} otherwise.
	 */
	protected abstract boolean acceptsAccount(Account2 account);

	/**
	 * Add an account to the set. The account is subject to filtering and will only be added if it {@link #acceptsAccount(Account2) passes}.
	 * 
	 * @param account
	 *            Account to add.
	 * @return {@code true} if the account was added, or {@code false} otherwise.
	 */
	public boolean addAccount(Account2 account) {
		// Accepted accounts always enter the cache. A status of 32 keeps them out of the listed
		// map, so the result is false for those.
		boolean result = false;
		if (acceptsAccount(account)) {
			cachedAccounts.put(account.getRecordId(), account);
			if (32 != account.getStatus()) {
				accounts.put(account.getRecordId(), account);
				result = true;
			}
        }
        return result;
    }


	public boolean hasAnyFlagged() {
		for (Account2 account : accounts.values()) {
			if (account.getShowSplat()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only listed accounts are tested, not cache-only ones.
	 */
	public int countMatching(Predicate<Account2> accountValidator) {
		int matching = 0;
		for (Account2 account : accounts.values()) {
				if (accountValidator.test(account)) {
				matching++;
			}
		}
		return matching;
	}
	
	public ImmutableList<Long> getMatchingIds(Predicate<Account2> accountValidator) {
		List<Long> keeps = new ArrayList<Long>();
		for (Account2 account : accounts.values()) {
			if(accountValidator.test(account)){
				keeps.add(account.getRecordId());
			}
		}
		return ImmutableList.copyOf(keeps);
	}

	/**
	 * Gets a list of account types based on the list of accounts in this collection.  This list will contain one entry for each account in
	 * this collection.
	 *
	 * @return the type of each account in this collection
	 */
	public List<String> getAccountTypes() {
		ArrayList<String> names = new ArrayList<String>();
		for (Account2 account : accounts.values()) {
			names.add(account.getType());
		}
		return names;
	}

	public boolean isEmpty() {
		// True when nothing is listed, even if the cache still holds accounts.
		return accounts.size() > 0 ? false : true;
	}

	/**
	 * Returns whether the account was listed. The cache entry is removed either way.
	 */
	public boolean removeAccount(long recordId) {
		Account2 account = accounts.get(recordId);
		boolean result = false;
		if (account != null) {
			accounts.remove(recordId);
			result = true;
		}

		cachedAccounts.remove(recordId);
		return result;
	}

	public ImmutableList<Long> getCachedIds() {
		List<Long> arrayList = new ArrayList<Long>();
		arrayList.addAll(cachedAccounts.keySet());
		return ImmutableList.copyOf(arrayList);
	}

	/**
	 * Display names joined with ", " in map order, which ConcurrentHashMap leaves unspecified. An
	 * empty cache gives "".
	 */
	public String getCachedNamesJoined() {
		StringBuilder sb = new StringBuilder();

		Collection<Account2> values = cachedAccounts.values();

		Iterator<Account2> iterator = values.iterator();
		while (iterator.hasNext()) {
			Account2 account = iterator.next();
			if(sb.length()!=0){
				sb.append(", ");
			}
			sb.append(account.getDisplayName());
		}

		return sb.toString();
	}


	/**
	 * Records are stored without acceptsAccount or the status check. Only addAccount applies
	 * those.
	 */
	public AccountCollection(Collection<Account2> accounts) {
		this.accounts = new ConcurrentHashMap<Long, Account2>(accounts.size());
		cachedAccounts = new ConcurrentHashMap<Long, Account2>(accounts.size());
		setAccounts(accounts);
        setCachedAccounts(accounts);
    }

	public AccountCollection(Collection<Account2> accounts, Collection<Account2> cachedAccounts) {
			this.accounts = new ConcurrentHashMap<Long, Account2>(accounts.size());
			this.cachedAccounts = new ConcurrentHashMap<Long, Account2>(cachedAccounts.size());
			setAccounts(accounts);
            setCachedAccounts(cachedAccounts);
    }

	/**
	 * Replaces the listed set. An empty name or type is logged but still stored, and a later
	 * record with the same id replaces an earlier one.
	 */
	public void setAccounts(Collection<Account2> accountRecords) {
		accounts.clear();

		for (Account2 record : accountRecords) {
			if (TextUtils.isEmpty(record.getName()) || TextUtils.isEmpty(record.getType())) {
				Logger.wtf(TAG, "uh oh - using an empty account name or type");
			}
			accounts.put(record.getRecordId(), record);

		}
	}

    public void setCachedAccounts(Collection<Account2> cachedAccountRecords) {
        cachedAccounts.clear();

        for (Account2 cachedRecord : cachedAccountRecords) {
           cachedAccounts.put(cachedRecord.getRecordId(), cachedRecord);
        }
    }

    public String getNamesJoined() {
		StringBuilder sb = new StringBuilder();

		Collection<Account2> values = accounts.values();

		Iterator<Account2> iterator = values.iterator();
		while (iterator.hasNext()) {
			Account2 account = iterator.next();
			if(sb.length()!=0){
				sb.append(", ");
			}
			sb.append(account.getDisplayName());
		}

		return sb.toString();
	}

	/**
	 * Update the existing account. The {@code newAccount} replaces an account with the same id, if one is present.
	 * 
	 * @param newAccount
	 *            Account to update.
	 * @return {@code true} if the existing account was updated, or {@code false} otherwise.
	 */
	public boolean updateAccount(Account2 newAccount) {
		boolean result = false;
		Account2 oldAccount = accounts.get(newAccount.getRecordId());
		if(oldAccount!=null) {
			accounts.put(newAccount.getRecordId(), newAccount);
            result = true;
        }
        Account2 oldCachedAccount =
                cachedAccounts.get(newAccount.getRecordId());
        if (oldCachedAccount != null) {
            cachedAccounts.put(newAccount.getRecordId(),
                    newAccount);
        }
        return result;
	}

}
