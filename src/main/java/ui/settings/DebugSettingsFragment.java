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
    private Context context;
    private PreferenceScreen preferenceScreen;

    /**
     * Rebuilds all rows. It runs again after each reset so the list matches the stored keys.
     */
    private void addResetPreferences() {
        preferenceScreen.k1();

        final Preference firstTime = new Preference(context);
        firstTime.H0(M().getString(StringIds.RESET_FIRST_TIME_SLIDES_KEY));
        firstTime.T0("Reset First Time Slides");

        final Preference news = new Preference(context);
        news.H0(M().getString(StringIds.RESET_NEW_FEATURES_SLIDES_KEY));
        news.T0("Reset New Features Slides");

        final Preference refresh = new Preference(context);
        refresh.H0(M().getString(StringIds.REFRESH_APPLICATION_KEY));
        refresh.T0("Refresh Application");


        final Map<String, ?> preferencesList = PreferenceManager.getDefaultSharedPreferences(context).getAll();
        // Only the presence of the key counts, not its value, so a stored false still shows the
        // row. The refresh row is always added.
        if (preferencesList.keySet().contains("launch_first_time")) {
            preferenceScreen.c1(firstTime);
        }
        if (preferencesList.keySet().contains("new_feature_slides_seen")) {
            preferenceScreen.c1(news);
        }
        preferenceScreen.c1(refresh);

    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        context = B();
        Preconditions.checkNotNull(context);

        preferenceScreen = J1().a(context);
        V1(preferenceScreen);

        addResetPreferences();
    }

    @Override
    public boolean onPreferenceTreeClick(final Preference preference) {
        // The super result is ignored. Returns true only when one of the three keys matched, and
        // false when u() returns null.
        super.onPreferenceTreeClick(preference);
        boolean result = false;

        if (u() != null) {

            if (PreferenceKeyMatcher.hasKey(u(), preference, StringIds.RESET_FIRST_TIME_SLIDES_KEY)) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(B()).edit();
                // Removing the key, rather than writing false, hides this row on rebuild. apply
                // updates the in-memory map at once, so the rebuild below already sees the change.
                editor.remove("launch_first_time");
                editor.apply();
                addResetPreferences();
                result = true;
            } else if (PreferenceKeyMatcher.hasKey(u(), preference, StringIds.RESET_NEW_FEATURES_SLIDES_KEY)) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(B()).edit();
                editor.remove("new_feature_slides_seen");
                editor.apply();
                addResetPreferences();
                result = true;
            } else if (PreferenceKeyMatcher.hasKey(u(), preference, StringIds.REFRESH_APPLICATION_KEY)) {
                androidx.core.app.a_2.j(u());
                result = true;
            }

        }

        return result;
    }
}
