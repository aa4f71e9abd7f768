package com.garrobex.hub.folders;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Looper;

import com.garrobex.hub.calllog.CallDetailsActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import provider.AccountContract;
import stubs.companion.Companion;

/** Quick file: a chosen destination that is not synced opens no sync prompt after it. */
@RunWith(RobolectricTestRunner.class)
public class FolderActivityTest {

    @Test
    public void quickFileDestinationOpensNoSyncPrompt() {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        CallDetailsActivityTest.grantEssentialPermissions(app);
        ContentValues attribute = new ContentValues();
        attribute.put("account_key", 1L);
        attribute.put("name", "AccountSubType");
        attribute.put("value", "com.garrobex.ews");
        app.getContentResolver().insert(AccountContract.AccountSettingsUris.CONTENT_URI, attribute);
        Intent quickFile = new Intent(app, FolderActivity.class).putExtra("account_id", 1L)
                .putExtra(FolderActivity.QUICK_FILE_DEST_CONFIG, true);
        FolderActivity activity = Robolectric.buildActivity(FolderActivity.class, quickFile).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // a deletable folder, syncable (capabilities bit 0) and not synced (state bit 28 clear)
        MatrixCursor row = new MatrixCursor(PimFolder.FOLDER_PROJECTION);
        row.addRow(new Object[]{2, 1, "vnd.android.cursor.item/vnd.bb.email-folder", 2,
                "content://com.garrobex.message.provider/folder/2", "Archive", null, null, 0, 1610645520, "1", 0});
        row.moveToFirst();
        activity.onFolderSelected(new PimFolder(row, app));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
