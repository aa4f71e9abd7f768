package app.account;

import app.query.UniqueObservable;

/**
 * The observers of an AccountCache.
 */
class AccountObservers extends UniqueObservable<AccountCacheObserver> {

    void notifyAdded(AccountChangeEvent event) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onAccountAdded(event);
            }
        }
    }

    void notifyUpdated(AccountChangeEvent event) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onAccountUpdated(event);
            }
        }
    }

    void notifyRemoved(AccountChangeEvent event) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onAccountRemoved(event);
            }
        }
    }

    void notifyLoaded() {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onAccountsChanged();
            }
        }
    }
}
