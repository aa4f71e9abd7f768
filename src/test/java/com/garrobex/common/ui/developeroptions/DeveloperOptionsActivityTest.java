package com.garrobex.common.ui.developeroptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ui.settings.DebugSettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class DeveloperOptionsActivityTest {

  @Test
  public void resetsTheSlidesItOffers() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    prefs.edit().putBoolean("launch_first_time", false).commit();

    DeveloperOptionsActivity activity = Robolectric.buildActivity(DeveloperOptionsActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    DebugSettingsFragment fragment = (DebugSettingsFragment)
        activity.getSupportFragmentManager().findFragmentByTag("AbstractPreferenceFragment");
    assertEquals(2, fragment.getPreferenceScreen().getPreferenceCount());
    Preference reset = fragment.findPreference("reset_first_time_slides");
    assertNotNull(reset);
    assertNull(fragment.findPreference("reset_new_features_slides"));

    fragment.onPreferenceTreeClick(reset);
    assertFalse(prefs.contains("launch_first_time"));
    assertEquals(1, fragment.getPreferenceScreen().getPreferenceCount());
  }
}
