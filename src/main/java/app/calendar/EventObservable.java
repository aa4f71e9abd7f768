package app.calendar;

import app.query.UniqueObservable;

/**
 * The listeners of an EventBucketCache.
 */
class EventObservable extends UniqueObservable<ChangeListener> {

    void notifyChanged() {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onChanged();
            }
        }
    }
}
