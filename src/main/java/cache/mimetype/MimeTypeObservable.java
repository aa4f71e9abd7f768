package cache.mimetype;

import app.query.UniqueObservable;

/**
 * The observers of a MimeTypeCache.
 */
class MimeTypeObservable extends UniqueObservable<CacheObserver> {

    void notifyTypeAdded() {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onItemAdded();
            }
        }
    }

    void notifyTypeRemoved() {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onCleared();
            }
        }
    }

    void notifyLoaded() {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onLoaded();
            }
        }
    }
}
