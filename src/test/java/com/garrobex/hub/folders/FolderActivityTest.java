package com.garrobex.hub.folders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.garrobex.hub.R;
import com.garrobex.hub.calllog.CallDetailsActivityTest;
import com.garrobex.hub.ui.FilingIntentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.bootstrap.QuickFileUtils;
import app.folder.FolderTreeAdapter;
import app.folder.FolderInfo;
import com.garrobex.common.ui.folder.FolderTreeNode;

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

    /** The stored quick-file folder (Archive) gone, quick file opens the picker: the folder chosen replaces the stored one. */
    @Test
    public void quickFileDestinationChosenAgainReplacesTheStoredOne() {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        CallDetailsActivityTest.grantEssentialPermissions(app);
        insert(app, "com.garrobex.account.provider/accountattribute", "account_key", 1, "name", "AccountSubType", "value", "com.garrobex.ews");
        insert(app, "com.garrobex.account.provider/accountattribute", "account_key", 1, "name", "QuickFileDestinationFolderName", "value", "Archive");
        insert(app, "com.garrobex.account.provider/accountattribute", "account_key", 1, "name", "QuickFileDestinationFolderId", "value", 2);
        Intent quickFile = new Intent(app, FolderActivity.class).putExtra("account_id", 1L)
                .putExtra(FolderActivity.QUICK_FILE_DEST_CONFIG, true);
        FolderActivity activity = Robolectric.buildActivity(FolderActivity.class, quickFile).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        MatrixCursor row = new MatrixCursor(PimFolder.FOLDER_PROJECTION);
        row.addRow(new Object[]{3, 1, "vnd.android.cursor.item/vnd.bb.email-folder", 3,
                "content://com.garrobex.message.provider/folder/3", "Receipts", null, null, 0, 1610645520, "1", 0});
        row.moveToFirst();
        activity.onFolderSelected(new PimFolder(row, app));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, QuickFileUtils.getQuickFileFolderId(app, 1));
    }

    private static long insert(Application app, String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return Long.parseLong(app.getContentResolver().insert(Uri.parse("content://" + table), values).getLastPathSegment());
    }

    /** File on a Home message: the picker lists Home's folders (the source one too); Travel moves the message there. */
    @Test
    public void fileListsTheAccountsFoldersAndMovesTheMessage() throws Exception {
        // the perspectives are shared by the process; this test's application starts them again
        java.lang.reflect.Field initialized = com.garrobex.hub.perspective.PerspectiveManager.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        CallDetailsActivityTest.grantEssentialPermissions(app);
        String[][] folders = {{"1", "Inbox"}, {"1", "Archive"}, {"2", "Inbox"}, {"2", "Travel"}};
        for (String account : new String[]{"Work", "Home"}) {
            long id = insert(app, "com.garrobex.account.provider/account", "display_name", account, "name", account,
                    "type", "com.garrobex.email.unified", "package_name", "com.garrobex.infrastructure",
                    "capabilities", 550829555712L, "status", 0, "pim_type", 1, "profile_id", 0);
            insert(app, "com.garrobex.account.provider/accountattribute", "account_key", id, "name", "AccountSubType", "value", "com.garrobex.ews");
        }
        for (String[] folder : folders) {
            long id = insert(app, "com.garrobex.message.provider/folder", "account_id", folder[0], "name", folder[1]);
            insert(app, "com.garrobex.datagraph.provider/linked_entity", "account_id", folder[0], "mime_type", "vnd.android.cursor.item/vnd.bb.email-folder",
                    "duid", id, "uri", "content://com.garrobex.message.provider/folder/" + id, "primary_text", folder[1],
                    "state", 1610645520, "system_state", 0, "group_id", folder[0]);
        }
        Uri message = Uri.parse("content://com.garrobex.message.provider/message/"
                + insert(app, "com.garrobex.message.provider/message", "account_id", 2, "folder_id", 3, "subject", "Photos"));
        Intent file = new Intent("com.garrobex.intent.action.PIM_MESSAGE_ACTION_FILE")
                .setDataAndType(message, "vnd.android.cursor.item/vnd.bb.email-message")
                .setClassName(app, FilingIntentActivity.class.getName()).putExtra("account_id", 2L).putExtra("src_folder_id", 3L);
        Robolectric.buildActivity(FilingIntentActivity.class, file).setup();
        FolderActivity picker = Robolectric.buildActivity(FolderActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = picker.findViewById(R.id.list_view);
        for (long end = System.currentTimeMillis() + 5000; list.getCount() == 0 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        FolderTreeAdapter adapter = (FolderTreeAdapter) list.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            FolderInfo folder = adapter.getFolderForNode((FolderTreeNode) list.getItemAtPosition(i));
            shown.add(folder == null ? null : folder.getDisplayName());
        }
        assertEquals(Arrays.asList("Inbox", "Travel"), shown);
        list.performItemClick(null, shown.indexOf("Travel"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor row = app.getContentResolver().query(message, new String[]{"folder_id"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(4, row.getLong(0));
        }
    }

    /** A second quick file: the account's chosen quick-file folder takes the message at once, no picker. */
    @Test
    public void quickFileToTheChosenFolderFilesAtOnce() {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        CallDetailsActivityTest.grantEssentialPermissions(app);
        insert(app, "com.garrobex.datagraph.provider/linked_entity", "account_id", 1, "mime_type", "vnd.android.cursor.item/vnd.bb.email-folder",
                "duid", 3, "uri", "content://com.garrobex.message.provider/folder/3", "primary_text", "Receipts",
                "state", 1610645520, "system_state", 0, "group_id", 1);
        insert(app, "com.garrobex.account.provider/accountattribute", "account_key", 1, "name", "QuickFileDestinationFolderId", "value", 3);
        Uri message = Uri.parse("content://com.garrobex.message.provider/message/"
                + insert(app, "com.garrobex.message.provider/message", "account_id", 1, "folder_id", 1, "subject", "Budget"));
        Intent quickFile = new Intent("com.garrobex.intent.action.PIM_ITEM_ACTION_QUICK_FILE")
                .setDataAndType(message, "vnd.android.cursor.item/vnd.bb.email-message")
                .setClassName(app, FilingIntentActivity.class.getName()).putExtra("account_id", 1L).putExtra("src_folder_id", 1L);
        Robolectric.buildActivity(FilingIntentActivity.class, quickFile).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStartedActivity());
        try (Cursor row = app.getContentResolver().query(message, new String[]{"folder_id"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(3, row.getLong(0));
        }
    }
}
