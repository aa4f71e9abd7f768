/*
 * Holds a process-wide ActivityTracker. getInstance creates a no-op tracker on first use under the
 * class lock, so callers share one instance whose calls do nothing. isNotAutomatedTest lets
 * callers skip work under a monkey or a test harness.
 */
package app.usage;

import android.app.Activity;
import android.app.ActivityManager;

/**
 * Holder for an {@link app.usage.ActivityTracker}
 */
public final class TrackerHolder {

    /**
     * Read and assigned only while holding the TrackerHolder.class lock.
     */
    private static ActivityTracker instance = null;

    private TrackerHolder() {
    }

    public static ActivityTracker getInstance() {
        synchronized (TrackerHolder.class) {
            if (instance == null) {
                instance = new NoOpTracker();
            }
            return instance;
        }
    }

    /**
     * Returns true unless running under a monkey or in a test harness.
     */
    public static boolean isNotAutomatedTest() {
        // False if either ActivityManager check reports automated use.
        return !ActivityManager.isUserAMonkey() && !ActivityManager.isRunningInTestHarness();
    }

    /**
     * Implements only the five abstract methods; start and stop fall back to the interface
     * defaults.
     */
    private static final class NoOpTracker implements ActivityTracker {
        @Override
        public void onActivityCreated(Activity activity) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void trackEvent(String category, String action, String label, long value) {
        }

        @Override
        public void trackScreen(String screenName) {
        }

        @Override
        public void trackValue(String category, int dimension, String name, long value) {
        }
    }

}
