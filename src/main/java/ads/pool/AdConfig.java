package ads.pool;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.LongSparseArray;

import com.garrobex.hub.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.log.Logger;

/**
 * Provides access to native ad configuration parameters.
 */
public class AdConfig {

    /**
     * Defines a listener that gets notified if the enabled state of the configuration has changed.
     */
    public interface ConfigListener {
        /**
         * Reports that the enabled state has changed.
         */
        void onEnabled();

        /**
         * Reports that the listeners are being cleared.
         */
        void onDisabled();
    }

    /**
     * Key under which the id/time pairs are stored as a string set in the default shared
     * preferences.
     */
    private static final String PREFS_KEY = String.valueOf(-305619314);

    private final Context context;
    private ArrayList<ConfigListener> listeners = new ArrayList<>();
    private SharedPreferences prefs;
    private String productId;
    private boolean enabled;

    /**
     * Create a configuration for the given context.
     *
     * @param context Application context to use to access application resources.
     */
    public AdConfig(Context context) {
        this.context = context;
    }

    /**
     * Loaded on first use, so constructing the config does not touch preferences.
     */
    private SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return prefs;
    }

    private static void logInvalidFormat(String str) {
        Logger.error("AConfig", "invalid format for %s preference: %s", PREFS_KEY, str);
    }

    /**
     * Synchronized on this config, like addListener, so the list is not modified while it is being
     * iterated.
     */
    private synchronized void notifyEnabled() {
        for (ConfigListener listener : listeners) {
            listener.onEnabled();
        }
    }

    private synchronized void notifyDisabled() {
        for (ConfigListener listener : listeners) {
            listener.onDisabled();
        }
    }

    /**
     * Adds to the list of listeners that will be notified if the enabled state changes.
     *
     * @param listener Listener to add.
     */
    public synchronized void addListener(ConfigListener listener) {
        listeners.add(listener);
    }

    /**
     * Fixed at 600,000 ms. AdPool uses it as the shown lifetime of each pooled ad.
     */
    public long getRetryInterval() {
        long retryInterval = 10 * 60 * 1000L; // 10 minutes
        Logger.debug("AConfig", "ADR_Interval %d", retryInterval);
        return retryInterval;
    }

    /**
     * Fixed at 7,200,000 ms. loadTimes drops entries that are this old or older.
     */
    public long getHoldInterval() {
        long result = 2 * 60 * 60 * 1000L; // 2 hours
        Logger.debug("AConfig", "AH_Interval %d", result);
        return result;
    }

    /**
     * @return The ad unit ID to use to load native ads.
     */
    public String getProductId() {
        // Read from resources on every call and cached in the field. AdPool calls this once per
        // load run.
        productId = context.getString(R.string.hub_production_native_ad_unit_id);
        Logger.info("AConfig", "Using PROD_ID of '%s'", Logger.redactValue("AConfig", productId));
        return productId;
    }

    /**
     * Loads the persisted mapping of ad identifiers to times, dropping entries that are malformed
     * or outside the hold interval, and persists the filtered mapping again.
     *
     * @param now Reference time used to filter the entries.
     * @return The persisted times found in the default Shared Preferences.
     */
    public LongSparseArray<Long> loadTimes(long now) {
        // Used only to log how long the load took. Filtering uses the given now instead.
        long pTime = System.currentTimeMillis();
        LongSparseArray<Long> results = new LongSparseArray<>();
        // If the key was never written, nothing is parsed and nothing is saved back.
        Set<String> prefValue = getPrefs().getStringSet(PREFS_KEY, null);
        if (prefValue != null) {
            for (String str : prefValue) {
                int commaIdx = str.indexOf(',');
                // Requires a non-empty id before the comma and a non-empty time after it. For
                // example, "42,1000" gives id 42 and time 1000, while ",1000" and "42," are logged
                // and skipped.
                if ((commaIdx != -1) && (commaIdx > 0) && (commaIdx < str.length() - 1)) {
                    try {
                        long id = Long.valueOf(str.substring(0, commaIdx));
                        long time = Long.valueOf(str.substring(commaIdx + 1, str.length()));
                        // Don't add to the list if the time is in the future or too old.
                        if ((time <= now) &&
                                (time > 0) &&
                                (now - time < getHoldInterval())) {
                            results.put(id, time);
                        }
                    } catch (NumberFormatException e) {
                        logInvalidFormat(str);
                    }
                } else {
                    logInvalidFormat(str);
                }
            }
            // Writes back only the entries that passed, so malformed and stale ones are removed
            // from storage. The write is asynchronous and the results are returned without waiting
            // for it.
            saveTimes(results);
        }
        Logger.debug("AConfig", "getPHTimes pTime %d", System.currentTimeMillis() - pTime);
        return results;
    }

    /**
     * @return Whether the ad feature is enabled.
     */
    public boolean isFeatureEnabled() {
        Logger.info("AConfig", "IAFE %b", enabled);
        return enabled;
    }


    /**
     * Stores the provided mapping between identifiers and times on a background thread.
     *
     * @param times Mapping of identifiers to persist.
     */
    public void saveTimes(final LongSparseArray<Long> times) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The array is read when the thread runs, not at call time. Entries use the same
                // "id,time" format that loadTimes parses.
                Set<String> value = new HashSet<>(times.size());
                for (int i = 0; i < times.size(); i++) {
                    Long key = times.keyAt(i);
                    Long time = times.get(key);
                    value.add(key + "," + time);
                }

                // Note: commit() is synchronous so might as well do it here.
                getPrefs().edit().putStringSet(PREFS_KEY, value).commit();
            }
        });
        thread.start();
    }

    /**
     * Sets whether ads are enabled and notifies the listeners if the state changed.
     *
     * @param isEnabled Whether ads are enabled.
     */
    public void setEnabled(boolean isEnabled) {
        // Listeners get onEnabled for a change in either direction. Setting the same value twice
        // notifies nobody.
        if (enabled != isEnabled) {
            enabled = isEnabled;
            notifyEnabled();
        }
    }

    /**
     * Clears out the list of listeners registered to listen for enabled state changes.  This will
     * notify the registered listeners before they are removed.
     */
    public void clearListeners() {
        // Listeners are notified before the list is emptied, so each one gets onDisabled exactly
        // once.
        notifyDisabled();
        listeners.clear();
    }

    /**
     * @return Whether to load AppInstall Ads.
     */
    public boolean isAppInstallAllowed() {
        return true;
    }

    /**
     * @return Whether to load Content Ads.
     */
    public boolean isContentAllowed() {
        return true;
    }

    /**
     * @return Whether debug mode is on.
     */
    public boolean isDebugMode() {
        return false;
    }

    /**
     * @return Whether preloading of native ads is allowed.
     */
    public boolean isPreloadAllowed() {
        return true;
    }
}
