/*
 * Callback interface for reporting activity lifecycle, named events, screens and numeric values.
 * Start and stop default to no-ops, so implementations must supply only the other five methods.
 */
package app.usage;

import android.app.Activity;

/**
 * Tracks activities, events, screens and values.
 */
public interface ActivityTracker {

    void onActivityCreated(Activity activity);

    void onActivityDestroyed(Activity activity);

    default void onActivityStarted(Activity activity) {
    }

    default void onActivityStopped(Activity activity) {
    }

    void trackEvent(String category, String action, String label, long value);

    void trackScreen(String screenName);

    void trackValue(String category, int dimension, String name, long value);

}
