/*
 * Copies changes of selected preferences to the app's other profiles. The constructor maps each
 * watched key to a type name and registers one listener on the default shared preferences and
 * another on the "hub_activity_pref" file. When a watched key changes and more than one profile
 * exists, the listener reads the new value as a string. It puts key, value, type and, for the
 * file-based listener, the file name and mode into a content URI with path "setsettings". It then
 * starts an ACTION_EDIT intent carrying that URI in each profile that is not the current one.
 */
package app.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.ArrayMap;

import com.garrobex.hub.R;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import app.intent2.DisplayUtils;
import app.log.Logger;

public final class UnifiedSettingsWatcher {
    private Context context;
    /**
     * Maps each watched key to "boolean", "string" or "priority_color". Keys missing from this map
     * are ignored by the listener.
     */
    private ArrayMap<String, String> prefTypes;

    /**
     * Both listeners are kept in fields because SharedPreferences holds registered listeners only
     * weakly, so a listener with no other reference could be collected and stop getting changes.
     */
    private PreferenceChangeListener defaultListener;
    private PreferenceChangeListener hubListener;

    public UnifiedSettingsWatcher(Context context) {
        this.context = context;

        prefTypes = new ArrayMap<>();
        prefTypes.put(context.getString(R.string.pref_key_del_mess_confirm), "boolean");
        prefTypes.put(context.getString(R.string.pref_key_delete_on), "string");
        prefTypes.put(context.getString(R.string.pref_key_external_img_autodownload), "boolean");
        prefTypes.put(context.getString(R.string.pref_key_conv_mode), "boolean");
        prefTypes.put("default_snooze", "string");
        prefTypes.put(context.getString(R.string.pref_key_notif_action_1), "string");
        prefTypes.put(context.getString(R.string.pref_key_notif_action_2), "string");
        prefTypes.put(context.getString(R.string.pref_key_notif_action_3), "string");
        prefTypes.put(context.getString(R.string.pref_key_where_to_show_filed), "string");
        prefTypes.put(context.getString(R.string.pref_key_resize_email_to_fit_screen), "boolean");
        // Colors are stored as ints and read with the current accent color as the default.
        prefTypes.put(context.getString(R.string.pref_key_priority_indicator_color), "priority_color");

        defaultListener = new PreferenceChangeListener();

        SharedPreferences DefaultPeristence = PreferenceManager.getDefaultSharedPreferences(context);
        DefaultPeristence.registerOnSharedPreferenceChangeListener(defaultListener);

        // Commit an empty edit before the listener is registered
        SharedPreferences hubPersistenceManager = context.getSharedPreferences("hub_activity_pref", Context.MODE_PRIVATE);
        hubPersistenceManager.edit().commit();
        // This listener is given the file name and mode, so the URI it builds carries them. The
        // default listener sends neither.
        hubListener = new PreferenceChangeListener("hub_activity_pref", Context.MODE_PRIVATE);

        hubPersistenceManager.registerOnSharedPreferenceChangeListener(hubListener);
    }

    class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        private String prefName;
        private int prefMode;

        /**
         * A null name and mode -1 make onSharedPreferenceChanged leave the file parameters out of
         * the URI.
         */
        public PreferenceChangeListener() {
            prefName = null;
            prefMode = -1;
        }

        public PreferenceChangeListener(String name, int mode) {
            this.prefName = name;
            this.prefMode = mode;
        }

        /**
         * Runs for every change to the file it is registered on. It returns early unless the key
         * is watched and there are other profiles to notify.
         */
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (prefTypes.containsKey(key)) {
                // Only proceed if there is more than one profile
                ProfileValue[] profiles = ProfileManager.getProfiles(context);
                // With one profile or none there is no other profile to send to, so the change is
                // dropped.
                if (profiles.length > 1) {
                    String prefType = prefTypes.get(key);
                    int type = -1;
                    // An unmatched type name leaves type at -1, which reaches the default branch
                    // below; that branch logs and returns without sending anything.
                    switch (prefType) {
                        case "boolean":
                            type = 1;
                            break;
                        case "string":
                            type = 0;
                            break;
                        case "priority_color":
                            type = 2;
                            break;
                    }

                    String newPrefValue = "";
                    switch (type) {
                        case 0:
                            // The defaults apply when the key was removed, so a removed string is
                            // sent as "" and a removed boolean as "false".
                            newPrefValue = sharedPreferences.getString(key, "");
                            break;
                        case 1:
                            newPrefValue = String.valueOf(sharedPreferences.getBoolean(key, false));
                            break;
                        case 2:
                            // The int is sent in decimal, so an opaque black 0xFF000000 becomes
                            // "-16777216".
                            newPrefValue = String.valueOf(sharedPreferences.getInt(key, DisplayUtils.getAccentColor(context)));
                            break;
                        default:
                            Logger.debug("UnifiedSettingsWatcher", "Unknown preference type: " + prefType);
                            return;
                    }

                    Intent preferenceIntent = new Intent();
                    preferenceIntent.setAction(Intent.ACTION_EDIT);

                    Uri.Builder uriBuilder = new Uri.Builder();
                    uriBuilder.scheme(ContentResolver.SCHEME_CONTENT);
                    uriBuilder.authority("com.garrobex.hub");
                    uriBuilder.appendPath("setsettings");

                    uriBuilder.appendQueryParameter("set_pref", key);
                    uriBuilder.appendQueryParameter("pref_value", newPrefValue);
                    uriBuilder.appendQueryParameter("pref_type", prefType);

                    // if this is a watcher with a custom preferences file then send its name and mode along in the intent
                    if (!(prefName == null || prefMode < 0)) {
                        uriBuilder.appendQueryParameter("shared_pref_name_to_use", prefName);
                        uriBuilder.appendQueryParameter("shared_pref_mode_to_use", Integer.toString(prefMode));
                    }

                    // One intent is built and reused for every target profile.
                    preferenceIntent.setData(uriBuilder.build());

                    for (ProfileValue profile : profiles) {
                        // The current profile is skipped because its preference already holds the
                        // new value.
                        if (!ProfileManager.isCurrentProfile(context, profile)) {
                            ProfileManager.startActivity(context, profile, preferenceIntent);
                        }
                    }
                }
            }
        }
    }
}
