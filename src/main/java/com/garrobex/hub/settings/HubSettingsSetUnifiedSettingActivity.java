package com.garrobex.hub.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.log.Logger;
import app.bootstrap.PermissionUtils;

/**
 * This activity acts as an entry point for the Hub to receive its unified account settings from its
 * peer Hubs running inside different profiles.
 *
 * The setting is given through the query parameters of the {@code Intent} data URI and is stored
 * into the default {@code SharedPreferences} file, or into the {@code SharedPreferences} file named
 * in the URI.
 *
 */
public class HubSettingsSetUnifiedSettingActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!PermissionUtils.ensurePermissions(this)) {
            finish();
            return;
        }

        Uri intentData = getIntent().getData();

        // Check if we've been given the correct URI format
        if (intentData != null && intentData.getQueryParameter("set_pref") != null) {
            // Extract the settings data from the Uri
            String prefName = intentData.getQueryParameter("set_pref");
            String prefValue = intentData.getQueryParameter("pref_value");
            String prefType = intentData.getQueryParameter("pref_type");
            String preferencesFileName = intentData.getQueryParameter("shared_pref_name_to_use");
            int preferencesFileMode = -1;

            // Parse the mode if we have a value provided
            if (preferencesFileName != null) {
                String prefAccessMode = intentData.getQueryParameter("shared_pref_mode_to_use");

                if (prefAccessMode != null) {
                    try {
                        preferencesFileMode = Integer.parseInt(prefAccessMode);
                    } catch (NumberFormatException e) {
                        Logger.warn("HubSettingsSetUnifiedSettingActivity", "Expected a valid access mode value for "
                                + "SharedPreferences: " + preferencesFileName);
                    }
                } else {
                    Logger.warn("HubSettingsSetUnifiedSettingActivity", "No access mode provided for "
                            + "SharedPreferences: " + preferencesFileName);
                }
            }

            if (prefName == null || prefValue == null || prefType == null ||
                    (preferencesFileName != null && preferencesFileMode == -1)) {
                Logger.debug("HubSettingsSetUnifiedSettingActivity", "Error parsing intent data URI.");
            } else {
                SharedPreferences sharedPreferences = null;
                if (preferencesFileName == null) {
                    // We'll use the default shared preferences file
                    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                } else {
                    // We'll use the shared preferences file provided in the URI data
                    sharedPreferences = this.getSharedPreferences(preferencesFileName, preferencesFileMode);
                }

                // store the value here
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (prefType.equals("string")) {
                    editor.putString(prefName, prefValue);
                } else if(prefType.equals("boolean")){
                    editor.putBoolean(prefName, Boolean.valueOf(prefValue));
                } else if (prefType.equals("priority_color")) {
                    // UnifiedSettingsWatcher sends the int colour in signed decimal.
                    editor.putInt(prefName, Integer.parseInt(prefValue));
                } else {
                    Logger.debug("HubSettingsSetUnifiedSettingActivity", "Unknown setting type: " + prefType);
                }

                editor.commit();
            }
        }
        finish();
    }
}
