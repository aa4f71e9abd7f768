package com.garrobex.hub.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.garrobex.hub.R;
import com.garrobex.hub.ui.rules.RuleActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.companion.Companion;

/** "Add view" opens the view editor, which refuses a named view with no account. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewSettingsActivityTest {

    @Test
    public void aViewWithNoAccountIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        RuleActivityTest.grantPermissions(app);
        // the intent "Add view" sends is taken
        Intent add = new Intent(Intent.ACTION_INSERT).setClass(app, CustomViewSettingsActivity.class);
        assertEquals(CustomViewSettingsActivity.class.getName(),
                app.getPackageManager().resolveActivity(add, 0).activityInfo.name);

        CustomViewSettingsActivity editor = Robolectric.buildActivity(CustomViewSettingsActivity.class, add).setup().get();
        editor.<EditText>findViewById(R.id.name_value).setText("Work only");
        shadowOf(editor).clickMenuItem(R.id.action_save);

        assertTrue(editor.isFinishing());
        assertEquals(app.getString(R.string.custom_view_save_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("perspective_cache"));
    }
}
