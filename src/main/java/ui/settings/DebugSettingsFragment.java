/*
 * Shows a debug settings screen with up to three entries. The two reset actions are each listed
 * only while their flag key exists in the default shared preferences, and the refresh action is
 * always listed. onCreatePreferences sets up the context and an empty screen, then
 * addResetPreferences fills it. Clicking a reset entry removes its flag and rebuilds the screen,
 * so that entry disappears, while refresh recreates the activity.
 */
package ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import java.util.Map;

import com.google.common.base.Preconditions;
import app.res2.StringIds;
import app.settings.ui.DividerPreferenceFragment;
import app.settings.ui.PreferenceKeyMatcher;

/**
 * Settings Fragment to reset the first time and new features slides and to refresh the application.
 */
public class DebugSettingsFragment extends DividerPreferenceFragment {
    /**
     * Both fields are set in onCreatePreferences and must be set before addResetPreferences runs.
     */
    private Context context;
    private PreferenceScreen preferenceScreen;

    private void addResetPreferences() {
        // Clears the screen first, so each rebuild after a click starts empty instead of adding
        // duplicates.
        preferenceScreen.removeAll();

        final Preference firstTime = new Preference(context);
        firstTime.setKey(getResources().getString(StringIds.RESET_FIRST_TIME_SLIDES_KEY));
        firstTime.setTitle("Reset First Time Slides");

        final Preference news = new Preference(context);
        news.setKey(getResources().getString(StringIds.RESET_NEW_FEATURES_SLIDES_KEY));
        news.setTitle("Reset New Features Slides");

        final Preference refresh = new Preference(context);
        refresh.setKey(getResources().getString(StringIds.REFRESH_APPLICATION_KEY));
        refresh.setTitle("Refresh Application");


        // Whether an entry shows depends only on whether its key is present, not on the stored
        // value.
        final Map<String, ?> preferencesList = PreferenceManager.getDefaultSharedPreferences(context).getAll();
        if (preferencesList.keySet().contains("launch_first_time")) {
            preferenceScreen.addPreference(firstTime);
        }
        if (preferencesList.keySet().contains("new_feature_slides_seen")) {
            preferenceScreen.addPreference(news);
        }
        preferenceScreen.addPreference(refresh);

    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        context = getContext();
        Preconditions.checkNotNull(context);

        preferenceScreen = getPreferenceManager().createPreferenceScreen(context);
        setPreferenceScreen(preferenceScreen);

        addResetPreferences();
    }

    @Override
    public boolean onPreferenceTreeClick(final Preference preference) {
        // The super result is ignored. Returns true only when one of the three keys matched, and
        // false when getActivity() returns null.
        super.onPreferenceTreeClick(preference);
        boolean result = false;

        if (getActivity() != null) {

            if (PreferenceKeyMatcher.hasKey(getActivity(), preference, StringIds.RESET_FIRST_TIME_SLIDES_KEY)) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                // apply writes to disk later but updates the in-memory preferences at once, so the
                // rebuild just below already sees the key gone.
                editor.remove("launch_first_time");
                editor.apply();
                addResetPreferences();
                result = true;
            } else if (PreferenceKeyMatcher.hasKey(getActivity(), preference, StringIds.RESET_NEW_FEATURES_SLIDES_KEY)) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                editor.remove("new_feature_slides_seen");
                editor.apply();
                addResetPreferences();
                result = true;
            } else if (PreferenceKeyMatcher.hasKey(getActivity(), preference, StringIds.REFRESH_APPLICATION_KEY)) {
                // Recreates the current activity without changing any preference.
                androidx.core.app.ActivityCompat.recreate(getActivity());
                result = true;
            }

        }

        return result;
    }
}
