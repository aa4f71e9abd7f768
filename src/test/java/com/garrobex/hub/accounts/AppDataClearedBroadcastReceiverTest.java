package com.garrobex.hub.accounts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import com.garrobex.hub.perspective.PerspectiveManagerTest;
import com.garrobex.hub.ui.rules.RuleActivityTest;

import stubs.companion.Companion;
import stubs.device.SyncManager;

/** The companion's data cleared: the broadcast's receiver starts the account sync service, which syncs each account. */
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

    @Test
    @Config(shadows = SyncManager.class)
    public void theSyncServiceRequestsASyncOfEachAccount() {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        RuleActivityTest.grantPermissions(app);
        PerspectiveManagerTest.insertAccount(app, "Work");
        PerspectiveManagerTest.insertAccount(app, "Home");
        Intent cleared = new Intent(Intent.ACTION_PACKAGE_DATA_CLEARED, Uri.parse("package:com.garrobex.infrastructure"));

        Robolectric.buildService(AccountSyncService.class, cleared).create().get().onHandleIntent(cleared);
        List<String> synced = new ArrayList<>();
        for (SyncManager.Request request : SyncManager.requests()) {
            synced.add(request.account().name + " " + request.authority());
        }
        assertEquals(List.of("work@example.com com.garrobex.message.provider", "home@example.com com.garrobex.message.provider"),
                synced);
    }
}
