/*
 * Callback registered through EventBucketCache.addListener and signalled after its visible list is
 * rebuilt.
 */
package app.calendar;

public interface ChangeListener {
    void onChanged();
}
