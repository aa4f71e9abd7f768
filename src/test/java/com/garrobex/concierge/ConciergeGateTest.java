package com.garrobex.concierge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;

import stubs.companion.Companion;

/**
 * The dependency gate stays closed without the companion and with the stand-in companion, which is
 * not signed with the bundled certificate: the report names the infrastructure and the module
 * modulerequirements.json requires.
 */
@RunWith(RobolectricTestRunner.class)
public class ConciergeGateTest {

    private static DependencyReport.ModuleInfo assertClosed(Context context) {
        DependencyReport report = ConciergeManager.getInstance().evaluateModuleStatus(context);
        assertFalse(report.isAvailable());
        assertFalse(report.isSuccessful());
        DependencyReport.ModuleInfo infrastructure = report.getModules().iterator().next();
        assertEquals("com.garrobex.infrastructure", infrastructure.getPackageName());
        assertFalse(infrastructure.isCompliant());
        return infrastructure;
    }

    @Test
    public void missingCompanionKeepsTheGateClosed() {
        assertClosed(RuntimeEnvironment.getApplication());
    }

    @Test
    public void unsignedCompanionKeepsTheGateClosed() {
        Context context = RuntimeEnvironment.getApplication();
        Companion.install(context);
        assertEquals(ArtifactCoordinate.parse("com.garrobex:bbci").toString(),
                assertClosed(context).getDependencies().iterator().next().toString());
    }

    /** With nothing granted the check starts the companion's permission screen and answers with its outcome. */
    @Test
    public void permissionCheckWaitsForTheCompanionsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        // the binding of an earlier test's companion is gone with its device
        ((BinderDeathWatcher) ReflectionHelpers.getField(ConciergeManager.getInstance(), "runtimePermissionState")).setBound(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<ConciergePermissionCheckResult> result = new AtomicReference<>();
        ConciergeManager.getInstance().requestPermissionCheck(activity, result::set);
        Intent started = null;
        for (int i = 0; i < 250 && started == null; i++) {
            Thread.sleep(20);
            started = shadowOf(app).getNextStartedActivity();
        }
        Activity screen = Robolectric.buildActivity(Companion.activity(started.getComponent().getClassName()), started)
                .setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[0]);
        for (int i = 0; i < 250 && result.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(result.get().isGranted());
    }
}
