package com.garrobex.pimbase.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import com.garrobex.concierge.ConciergeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.permission.LicenseState;
import stubs.companion.Companion;

/**
 * A licence change of tasks or notes makes the monitor ask the licensing service; the stand-in
 * refuses, so the state stays INIT and nothing is cached or broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseStateMonitorServiceTest {

    @Test
    public void refusedLicencesStayInitAndAreNotBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        LicenseStateMonitorService service = Robolectric.buildService(LicenseStateMonitorService.class).get();

        service.onLicenseStateChanged("com.garrobex.tasks");
        ShadowLooper.idleMainLooper();

        assertEquals(LicenseState.INIT, ConciergeManager.getInstance().getLicenseState(app, "com.garrobex.tasks"));
        for (Intent sent : Shadows.shadowOf(app).getBroadcastIntents()) {
            assertFalse(String.valueOf(sent.getAction()).endsWith(".L_STATE_CHANGED"));
        }
    }
}
