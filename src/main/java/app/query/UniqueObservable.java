/*
 * Observable whose register and unregister calls ignore duplicate and unknown observers instead of
 * failing; a null observer still throws IllegalArgumentException.
 */
package app.query;

import android.database.Observable;

public class UniqueObservable<T> extends Observable<T> {
    public boolean hasObserver(T observer) {
        return mObservers.contains(observer);
    }

    @Override
    public void registerObserver(T observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        // The check and the add run under the same lock on mObservers, so two threads cannot both
        // add the same observer.
        synchronized(mObservers) {
            if ( ! mObservers.contains(observer)) {
                super.registerObserver(observer);
            }
        }
    }

    @Override
    public void unregisterObserver(T observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized(mObservers) {
            if (mObservers.indexOf(observer) != -1) {
                super.unregisterObserver(observer);
            }
        }
    }
}
