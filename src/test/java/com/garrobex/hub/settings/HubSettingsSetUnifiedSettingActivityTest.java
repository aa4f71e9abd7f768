package com.garrobex.hub.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.garrobex.hub.ui.rules.RuleActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.companion.Companion;


/** The settings mirror stores the priority colour a peer profile's watcher sends (an int, in decimal). */
@RunWith(RobolectricTestRunner.class)
public class HubSettingsSetUnifiedSettingActivityTest {

    @Test
    public void theMirroredPriorityColourIsStoredAsAnInt() {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        RuleActivityTest.grantPermissions(app);
        Intent edit = new Intent(Intent.ACTION_EDIT, Uri.parse("content://com.garrobex.hub/setsettings"
                + "?set_pref=pk_priority_indicator_color&pref_value=-769226&pref_type=priority_color"));
        // the activity the manifest names for it
        assertEquals(HubSettingsSetUnifiedSettingActivity.class.getName(),
                app.getPackageManager().resolveActivity(edit, 0).activityInfo.name);

        Robolectric.buildActivity(HubSettingsSetUnifiedSettingActivity.class, edit).create();
        assertEquals(0xFFF44336, PreferenceManager.getDefaultSharedPreferences(app).getInt("pk_priority_indicator_color", 0));
    }

    /** A mirror request it cannot read (no value given) leaves no blank screen open. */
    @Test
    public void aRequestWithoutAValueClosesTheScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        RuleActivityTest.grantPermissions(app);
        Intent edit = new Intent(Intent.ACTION_EDIT, Uri.parse("content://com.garrobex.hub/setsettings"
                + "?set_pref=pk_priority_indicator_color&pref_type=priority_color"));
        assertTrue(Robolectric.buildActivity(HubSettingsSetUnifiedSettingActivity.class, edit).create().get().isFinishing());
    }
}
