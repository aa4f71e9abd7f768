package com.garrobex.hub.accounts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The companion's data cleared: the broadcast's receiver starts the account sync service with its action. */
@RunWith(RobolectricTestRunner.class)
public class AppDataClearedBroadcastReceiverTest {

    @Test
    public void theCompanionsDataClearedStartsTheSyncService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent cleared = new Intent(Intent.ACTION_PACKAGE_DATA_CLEARED, Uri.parse("package:com.garrobex.infrastructure"));
        // the receiver the manifest names for it
        String receiver = app.getPackageManager().queryBroadcastReceivers(cleared, 0).get(0).activityInfo.name;
        assertEquals(AppDataClearedBroadcastReceiver.class.getName(), receiver);

        new AppDataClearedBroadcastReceiver().onReceive(app, cleared);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AccountSyncService.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_PACKAGE_DATA_CLEARED, started.getAction());
    }
}
