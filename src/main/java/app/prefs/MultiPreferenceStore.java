/*
 * Preference data store that reads every value from one primary SharedPreferences and writes each
 * value first to the primary, then to each extra in the order added. The Builder collects the
 * primary and the extras, and build hands its list to the store. Reads never consult the extras,
 * so a value held only in an extra is invisible here.
 */
package app.prefs;

import android.content.SharedPreferences;

import androidx.preference.PreferenceDataStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A preference store that saves values to multiple underlying {@link SharedPreferences} instances.
 */
public class MultiPreferenceStore extends PreferenceDataStore {
    /**
     * The sole source for all getters and the first target of every write.
     */
    private final SharedPreferences prefs;
    /**
     * This is the Builder's own list, not a copy, so addPreferences after build also changes
     * stores that were already built.
     */
    private final List<SharedPreferences> extraPrefs;

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        return prefs.getStringSet(key, defaultValue);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        // Each write uses its own editor with apply, which queues the disk write asynchronously;
        // the copies are not updated atomically together.
        prefs.edit().putBoolean(key, value).apply();
        for (SharedPreferences extraPref : extraPrefs) {
            extraPref.edit().putBoolean(key, value).apply();
        }
    }

    @Override
    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
        for (SharedPreferences extraPref : extraPrefs) {
            extraPref.edit().putInt(key, value).apply();
        }
    }

    @Override
    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
        for (SharedPreferences extraPref : extraPrefs) {
            extraPref.edit().putString(key, value).apply();
        }
    }

    @Override
    public void putStringSet(String key, Set<String> values) {
        prefs.edit().putStringSet(key, values).apply();
        for (SharedPreferences extraPref : extraPrefs) {
            extraPref.edit().putStringSet(key, values).apply();
        }
    }

    /**
     * Private, so instances come only from the Builder.
     */
    private MultiPreferenceStore(SharedPreferences prefs, List<SharedPreferences> extraPrefs) {
        super();
        this.prefs = prefs;
        this.extraPrefs = extraPrefs;
    }

    public static class Builder {
        private final SharedPreferences prefs;
        private List<SharedPreferences> extraPrefs = new ArrayList<>();

        public Builder(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        /**
         * With no extras added, the store acts on the primary only.
         */
        public MultiPreferenceStore build() {
            return new MultiPreferenceStore(prefs, extraPrefs);
        }

        /**
         * Duplicates are kept, so an instance added twice receives every write twice.
         */
        public Builder addPreferences(SharedPreferences extraPrefs) {
            this.extraPrefs.add(extraPrefs);
            return this;
        }
    }
}
