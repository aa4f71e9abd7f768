package com.garrobex.hub.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.garrobex.hub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Values chosen on the settings screens are the ones SettingsPreferences (which the rest of the app reads) returns. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPreferencesTest {

    @Test
    public void readsWhatTheSettingsScreensStore() {
        Context context = RuntimeEnvironment.getApplication();
        SettingsPreferences settings = new SettingsPreferences(context);
        assertEquals("delete", settings.getLeftSwipe());
        assertEquals("snooze", settings.getRightSwipe());
        assertTrue(settings.isConversationMode());

        PreferenceManager manager = new PreferenceManager(context);
        PreferenceScreen swipes = manager.inflateFromResource(context, R.xml.pref_swipe_gestures, null);
        ListPreference left = swipes.findPreference(context.getString(R.string.pref_key_left_swipe));
        left.setValue("flag");
        assertEquals("flag", settings.getLeftSwipe());

        PreferenceScreen display = manager.inflateFromResource(context, R.xml.pref_display_and_actions, null);
        ((SwitchPreference) display.findPreference(context.getString(R.string.pref_key_conv_mode))).setChecked(false);
        assertFalse(settings.isConversationMode());
        ListPreference filed = display.findPreference(context.getString(R.string.pref_key_where_to_show_filed));
        filed.setValue(filed.getEntryValues()[0].toString());
        assertEquals(SettingsPreferences.FiledDisplayMode.FOLDER_ONLY, settings.getFiledDisplayMode());
        assertTrue(settings.isExcludeFolderLinks());

        // A pinch value stored by an older version (an entry of pinch_list) is moved to its new value.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_key_hub_pinch), "Flagged").commit();
        assertEquals("pk_pinch_flagged", settings.getPinchMode());
    }
}
