package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import stubs.companion.Companion;

/**
 * Preferences kept in the companion's settings provider: sections stay apart, listeners hear the
 * changed key, and one profile reads its own preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @Test
    public void valuesRoundTripPerSectionAndNotifyTheKey() {
        Context context = RuntimeEnvironment.getApplication();
        Companion.install(context);
        PreferenceStore general = new PreferenceStore(context.getContentResolver(), "preferences.priority", "general", true);
        PreferenceStore other = new PreferenceStore(context.getContentResolver(), "preferences.priority", "other", true);
        List<String> keys = new ArrayList<>();
        general.registerOnSharedPreferenceChangeListener((prefs, key) -> keys.add(key));

        assertNull(general.getBoolean("enabled"));
        general.edit().putBoolean("enabled", true).putString("activeFlavour", "dark").apply();
        general.edit().putBoolean("enabled", false).apply();
        ShadowLooper.idleMainLooper();

        assertFalse(general.getBoolean("enabled", true));
        assertEquals("dark", general.getString("activeFlavour", null));
        assertFalse(other.contains("enabled"));
        assertTrue(keys.contains("enabled"));

        general.edit().remove("activeFlavour").apply();
        assertNull(general.getString("activeFlavour", null));
    }

    @Test
    public void oneProfileUsesTheAlternatePreferences() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences alternate = context.getSharedPreferences("alt", Context.MODE_PRIVATE);
        PreferenceStore store = new PreferenceStore(context.getContentResolver(), "preferences.hub", "general", true);
        assertSame(alternate, ProfilePrefsSelector.selectPreferences(context, alternate, store));
    }
}
