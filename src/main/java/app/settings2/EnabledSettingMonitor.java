/*
 * Tracks a boolean "enabled" preference and tells registered listeners when it changes. The value
 * is read and written through a PreferenceStore on the content resolver. A ContentObserver on the
 * priority preferences URI is registered when the first listener is added and unregistered when
 * the last is removed, so nothing is watched while no one listens. Change callbacks run on the
 * main looper and re-read the stored value before notifying each listener.
 */
package app.settings2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import app.prefs.PreferenceStore;
import provider.SettingsContract;

public class EnabledSettingMonitor {
    private final ContentResolver resolver;
    private final List<EnabledListener> listeners = new ArrayList<EnabledListener>();
    private ContentObserver observer = null;
    private final PreferenceStore preferences;

    public EnabledSettingMonitor(final Context context) {
        resolver = context.getContentResolver();

        preferences = new PreferenceStore(resolver,
                    "preferences.priority",
                    "general",
                    true) {};
    }

    private void updateObserver() {
        final int listenerCount = listeners.size();

        if ((listenerCount == 1) && (observer == null)) {
            // This is the first time a listener was added and we have no
            //   observer, so install one
            observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(final boolean selfChange, final Uri uri) {
                    super.onChange(selfChange, uri);
                    // Only changes whose URI fragment is "enabled" notify; other changes under the
                    // observed URI, registered with descendants, are ignored.
                    if ("enabled".equals(uri.getFragment())) {
                        notifyListeners(isEnabled());
                    }
                }
            };

            resolver.registerContentObserver(
                    SettingsContract.PriorityPreferences.PRIORITY_URI, true, observer);
        } else if (listenerCount == 0) {
            if (observer != null) {
                resolver.unregisterContentObserver(observer);
                observer = null;
            }
        }
    }

    private void notifyListeners(final boolean enabled) {
        for (final EnabledListener listener : listeners) {
            listener.onEnabledChanged(enabled);
        }
    }

    public boolean isEnabled() {
        final Boolean enabledBool = preferences.getBoolean("enabled");
        // A missing value reads as false.
        return (enabledBool == null) ? false : enabledBool;
    }

    public void addListener(final EnabledListener listener) {
        // Duplicates are ignored, so each listener hears a change once and one removeListener call
        // detaches it.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            updateObserver();
        }
    }

    public void setEnabled(final boolean enabled) {
        // Listeners are not called here; they learn of the change only through the observer.
        preferences.edit()
            .putBoolean("enabled", enabled).commit();
    }

    public void removeListener(final EnabledListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
            updateObserver();
        }
    }

    public interface EnabledListener {
        void onEnabledChanged(boolean enabled);
    }
}
