package com.garrobex.hub.folders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.companion.Companion;

/** A folder that is not synced: "Sync now" asks the companion's folder service to sync it. */
@RunWith(RobolectricTestRunner.class)
public class FolderOnDemandSyncActivityTest {

    @Test
    public void syncNowSendsTheDemandSyncForTheFolder() {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        String folder = "content://com.garrobex.message.provider/folder/2";
        FolderOnDemandSyncActivity activity = Robolectric.buildActivity(FolderOnDemandSyncActivity.class,
                FolderOnDemandSyncActivity.createDemandSyncIntent(app, 1, folder, 0)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals("com.garrobex.pim.service.PIMFolderIntentService", sync.getComponent().getClassName());
        assertEquals("com.garrobex.intent.action.PIM_FOLDER_DEMAND_SYNC", sync.getAction());
        assertEquals(folder, sync.getDataString());
        assertTrue(activity.isFinishing());
    }
}
