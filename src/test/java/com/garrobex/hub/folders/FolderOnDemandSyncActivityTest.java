package com.garrobex.hub.folders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import provider.AccountContract;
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

    /** The account's sync window (an integer attribute next to text ones) gives the days the dialog names. */
    @Test
    public void dialogNamesTheDaysOfTheAccountsSyncWindow() {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        ContentValues type = new ContentValues();
        type.put("account_key", 1L);
        type.put("pim_type", "Message");
        type.put("name", "AccountSubType");
        type.put("value", "com.garrobex.ews");
        app.getContentResolver().insert(AccountContract.AccountSettingsUris.CONTENT_URI, type);
        ContentValues window = new ContentValues(type);
        window.put("name", "SyncWindow");
        window.put("value", 2);
        app.getContentResolver().insert(AccountContract.AccountSettingsUris.CONTENT_URI, window);

        Robolectric.buildActivity(FolderOnDemandSyncActivity.class, FolderOnDemandSyncActivity.createDemandSyncIntent(
                app, 1, "content://com.garrobex.message.provider/folder/2", 0)).setup();
        shadowOf(Looper.getMainLooper()).idle();

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Only 3 days of this folder are synced to the device.", message.getText().toString());
    }
}
