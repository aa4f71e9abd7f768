package provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.companion.Companion;

/** The app's contracts reach the accounts, folders and messages the companion keeps. */
@RunWith(RobolectricTestRunner.class)
public class CompanionStoreTest {
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Companion.install(context);
        resolver = context.getContentResolver();
    }

    private Uri insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Long) {
                values.put((String) pairs[i], (Long) pairs[i + 1]);
            } else {
                values.put((String) pairs[i], (String) pairs[i + 1]);
            }
        }
        return resolver.insert(uri, values);
    }

    private List<String> column(Uri uri, String[] projection, String column, String selection, String... args) {
        List<String> values = new ArrayList<>();
        try (Cursor c = resolver.query(uri, projection, selection, args, "_id")) {
            while (c.moveToNext()) {
                values.add(c.getString(c.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    @Test
    public void accountsFoldersAndMessagesComeBackAsInserted() {
        long work = ContentUris.parseId(insert(AccountContract.AccountColumns.CONTENT_URI, "name", "ann@work.example", "display_name", "Work"));
        insert(AccountContract.AccountColumns.CONTENT_URI, "name", "ann@home.example", "display_name", "Home");
        long inbox = ContentUris.parseId(insert(FolderContract.Folder.CONTENT_URI, "account_id", work, "name", "Inbox"));
        insert(FolderContract.Folder.CONTENT_URI, "account_id", work, "name", "Archive");
        insert(AttachmentContract2.MessageUris.CONTENT_URI, "account_id", work, "folder_id", inbox, "subject", "Lunch");
        insert(AttachmentContract2.MessageUris.CONTENT_URI, "account_id", work, "folder_id", inbox, "subject", "Budget");
        insert(AttachmentContract2.MessageUris.CONTENT_URI, "account_id", work, "folder_id", inbox + 1, "subject", "Old");

        // The unified authority serves the accounts the account provider holds.
        assertEquals(List.of("Work", "Home"), column(AccountUris.withAccountAuthority(AccountContract.AccountColumns.CONTENT_URI),
                AccountContract.AccountColumns.PROJECTION, "display_name", null));
        assertEquals(List.of("Inbox", "Archive"), column(FolderContract.Folder.CONTENT_URI, FolderContract.Folder.PROJECTION,
                "name", "account_id = ?", String.valueOf(work)));
        assertEquals(List.of("Lunch", "Budget"), column(AttachmentContract2.MessageUris.CONTENT_URI,
                AttachmentContract2.MessageUris.PROJECTION, "subject", "folder_id = ?", String.valueOf(inbox)));
    }

    @Test
    public void deleteIntentRemovesTheMessageAndLicensingRefuses() {
        Uri lunch = insert(AttachmentContract2.MessageUris.CONTENT_URI, "subject", "Lunch");
        insert(AttachmentContract2.MessageUris.CONTENT_URI, "subject", "Budget");
        // As NotificationCoordinator sends it.
        Intent delete = new Intent("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE").setData(lunch)
                .setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.email.service.EmailIntentService"));
        context.startForegroundService(delete);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Budget"), column(AttachmentContract2.MessageUris.CONTENT_URI,
                AttachmentContract2.MessageUris.PROJECTION, "subject", null));

        assertThrows(SecurityException.class, () -> resolver.call(
                Uri.parse("content://com.garrobex.licensing.service"), "1", context.getPackageName(), null));
    }
}
