package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garrobex.hub.perspective.PerspectiveManager;

/**
 * Preference listener that refreshes the perspective controller when the perspective cache preference changes.
 */
public class PerspectiveCacheListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    public PerspectiveCacheListener(Context context) {
        // Listen for changes to the shared preferences
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        // SharedPreferences keeps only a weak reference to this listener, so the creator must hold
        // the instance for callbacks to continue.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sp, final String key) {
        // Only the literal perspective_cache key triggers a refresh.
        if ("perspective_cache".equals(key)) {
            PerspectiveManager.getController().refresh();
        }
    }
}
