package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;


import com.garrobex.profile.ProfileManager;

public class ProfilePrefsSelector {
    /**
     * preferenceStore is returned as SharedPreferences. getCurrentProfile runs only when
     * cross-profile is enabled, because && short-circuits. A serial number of 0 selects the
     * alternate preferences.
     */
    public static SharedPreferences selectPreferences(
            Context context,
            SharedPreferences alternatePreferences,
            PreferenceStore preferenceStore)
    {
        // Use the preference store only when cross-profile is enabled and the current
        // profile's serial number is non-zero; otherwise use the alternate preferences
        return (ProfileManager.isCrossProfileEnabled(context)
                && ProfileManager.getCurrentProfile(context).serialNumber != 0L)
                ? preferenceStore
                : alternatePreferences;
    }
}
