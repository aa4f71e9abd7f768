package com.garrobex.hub.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.garrobex.hub.R;
import com.garrobex.menu.RequestedItem;
import com.garrobex.profile.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.device.CalendarApp;

/** The meeting-invitation prompts: install Calendar (store page), or open the item as an email. */
@RunWith(RobolectricTestRunner.class)
public class PromptInstallAppActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private RequestedItem invitation() {
        return new RequestedItem(Uri.parse("content://com.garrobex.unified.message.provider/message/7"),
                "vnd.android.cursor.item/vnd.bb.email-message", 0, 3, ProfileManager.getCurrentProfile(app));
    }

    @Test
    public void installOpensTheStorePageAndFallbackOpensTheEmail() {
        Intent prompt = PromptInstallAppActivity.createCalendarInstallIntent(app, invitation());
        PromptInstallAppActivity activity = Robolectric.buildActivity(PromptInstallAppActivity.class, prompt).setup().get();
        assertEquals(app.getString(R.string.header_install_calendar),
                ((TextView) activity.findViewById(R.id.header)).getText().toString());

        activity.findViewById(R.id.installButton).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.garrobex.calendar", store.getDataString());
        assertTrue(activity.isFinishing());

        PromptInstallAppActivity second = Robolectric.buildActivity(PromptInstallAppActivity.class, prompt).setup().get();
        second.findViewById(R.id.fallbackButton).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals("com.garrobex.emailviews.activity.SwipeableEmailActivity", view.getComponent().getClassName());
        assertEquals(3, view.getLongExtra("account_id", -1));
    }

    @Test
    public void installedCalendarNeedsNoInstallPromptButAPermissionPrompt() {
        // Calendar and its launcher activity
        CalendarApp.install(app);
        assertNull(PromptInstallAppActivity.createCalendarInstallIntent(app, invitation()));

        Intent prompt = PromptPermissionsAppActivity.createCalendarPermissionIntent(app, ProfileManager.getCurrentProfile(app));
        PromptPermissionsAppActivity activity = Robolectric.buildActivity(PromptPermissionsAppActivity.class, prompt).setup().get();
        assertEquals(app.getString(R.string.prompt_permissions_calendar),
                ((TextView) activity.findViewById(R.id.prompt)).getText().toString());
        // Grant opens Calendar, which asks for its permissions
        activity.findViewById(R.id.grantButton).performClick();
        assertEquals(CalendarApp.MAIN, shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }
}
