/*
 * Callbacks for general account changes and for each added, updated or removed account.
 */
package app.account;

public interface AccountCacheObserver {
	void onAccountsChanged();
	void onAccountAdded(AccountChangeEvent account);
	void onAccountUpdated(AccountChangeEvent account);
	void onAccountRemoved(AccountChangeEvent account);
}
