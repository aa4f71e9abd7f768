package com.garrobex.hub.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.compose.PermissionConfig;
import stubs.companion.Companion;

/** Home-screen shortcuts: the old shortcut target opens the account view of its account. */
@RunWith(RobolectricTestRunner.class)
public class HubShortcutServiceActivityTest {

    @Test
    public void shortcutOpensTheAccountViewOnceThePermissionsAreGranted() {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_SMS, Manifest.permission.WRITE_CALENDAR);
        shadowOf(app).grantPermissions(PermissionConfig.permissionNames);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent shortcut = new Intent(app, HubShortcutServiceActivity.class).putExtra("account_id", 42L);
        HubShortcutServiceActivity activity = Robolectric.buildActivity(HubShortcutServiceActivity.class, shortcut).setup().get();
        assertTrue(activity.isFinishing());
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.garrobex.intent.action.PIM_LAUNCH_ACCOUNT_VIEW", launch.getAction());
        assertEquals(HubPreLaunchActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(42L, launch.getLongExtra("account_id", 0));
    }
}
