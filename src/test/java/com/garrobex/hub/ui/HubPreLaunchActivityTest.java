package com.garrobex.hub.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.companion.Companion;

/**
 * The launcher holds the launch behind the dependency gate: with the (unsigned) companion
 * stand-in it shows the gate's dialog and does not open the hub.
 */
@RunWith(RobolectricTestRunner.class)
public class HubPreLaunchActivityTest {

    @Test
    public void launcherShowsTheGateDialogInsteadOfTheHub() {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);

        HubPreLaunchActivity activity = Robolectric.buildActivity(HubPreLaunchActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // "Not now" gives up: the launch ends without opening the hub.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    /** Behind the gate (its check passed): a first launch from the launcher opens the intro. */
    @Test
    public void aFirstLaunchOpensTheIntro() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HubPreLaunchActivity activity = Robolectric.buildActivity(HubPreLaunchActivity.class, launch).create().get();
        java.lang.reflect.Method start = HubPreLaunchActivity.class.getDeclaredMethod("startHubActivity");
        start.setAccessible(true);
        start.invoke(activity);
        Intent intro = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntroductoryActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, intro.getAction());
    }

    /**
     * The viewers' exit when they are their task's root (SwipeableEmailActivity.exitActivity,
     * HUB_PRE_LAUNCH to com.garrobex.hub.ui.IntroActivity) goes to the app's start, the launcher.
     */
    @Test
    public void theViewersExitGoesToTheAppsStart() {
        Application app = RuntimeEnvironment.getApplication();
        Intent exit = new Intent("com.garrobex.intent.action.HUB_PRE_LAUNCH")
                .setComponent(new ComponentName("com.garrobex.hub", "com.garrobex.hub.ui.IntroActivity"));
        ResolveInfo start = app.getPackageManager().resolveActivity(exit, 0);
        assertEquals(HubPreLaunchActivity.class.getName(), start.activityInfo.targetActivity);
    }
}
