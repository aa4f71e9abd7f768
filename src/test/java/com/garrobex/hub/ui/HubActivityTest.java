package com.garrobex.hub.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.garrobex.alert.AlertMessage;
import com.garrobex.hub.R;
import com.garrobex.widget.alertview.AlertView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

import stubs.companion.Companion;

/**
 * In-line alert broadcasts reach the running hub, which shows them and takes them down on a cancel
 * of the same source; while no hub runs they are kept for the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class HubActivityTest {

    private static Intent alert(AlertMessage.AlertMode mode, String text) {
        AlertMessage message = new AlertMessage.Builder(RuntimeEnvironment.getApplication())
                .setMode(mode).setSource(AlertMessage.AlertSource.EMAIL_ACCOUNT_ERROR).setMessage(text).build();
        return new Intent("com.garrobex.hub.ui.IN_LINE_ALERT").putExtra("alert", message);
    }

    @Test
    public void inLineAlertsGoToTheRunningHubOrWaitForIt() {
        Companion.install(RuntimeEnvironment.getApplication());
        HubBroadcastReceiver receiver = new HubBroadcastReceiver();
        SharedPreferences pending = RuntimeEnvironment.getApplication()
                .getSharedPreferences("banner_controller_prefs", 0);

        // No hub yet: the alert is kept.
        receiver.onReceive(RuntimeEnvironment.getApplication(), alert(AlertMessage.AlertMode.ATTENTION, "Sync failed"));
        assertEquals(1, pending.getStringSet("pendingAlerts", null).size());

        ActivityController<HubActivity> controller = Robolectric.buildActivity(HubActivity.class).setup();
        HubActivity hub = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(hub, HubActivity.getRunningInstance());
        AlertView banner = hub.findViewById(R.id.alert);
        // The kept alert shows when the hub comes up.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.hasAlert());

        // A cancel of that source takes it down.
        receiver.onReceive(hub, alert(AlertMessage.AlertMode.CANCEL, "Sync failed"));
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(banner.hasAlert());

        controller.pause();
        assertNull(HubActivity.getRunningInstance());
        assertSame(hub, HubActivity.getInstance());
    }
}
