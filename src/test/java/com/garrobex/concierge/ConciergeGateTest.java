package com.garrobex.concierge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
