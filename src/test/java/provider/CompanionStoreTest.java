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

import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.AccountValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.profile.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.companion.Companion;

/** The app's value classes and contracts reach the accounts, folders and messages the companion keeps. */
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

    private List<String> column(Uri uri, String[] projection, String column, String selection, String... args) {
        List<String> values = new ArrayList<>();
        try (Cursor c = resolver.query(uri, projection, selection, args, "_id")) {
            while (c.moveToNext()) {
                values.add(c.getString(c.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    private long insertAccount(String name, String displayName) {
        AccountValue account = new AccountValue();
        account.name = name;
        account.displayName = displayName;
        return ContentUris.parseId(resolver.insert(AccountContract.AccountColumns.CONTENT_URI, account.toContentValues(true)));
    }

    private long insertFolder(long account, String name) {
        FolderValue folder = new FolderValue();
        folder.accountId = account;
        folder.name = name;
        return ContentUris.parseId(resolver.insert(FolderContract.Folder.CONTENT_URI, folder.toContentValues(true)));
    }

    private long insertMessage(long account, long folder, String subject) {
        MessageValue message = new MessageValue();
        message.setAccountId(account);
        message.setSubject(subject);
        ContentValues values = message.toContentValues(true);
        values.put("folder_id", folder);
        return ContentUris.parseId(resolver.insert(AttachmentContract2.MessageUris.CONTENT_URI, values));
    }

    @Test
    public void accountsFoldersAndMessagesComeBackAsInserted() {
        long work = insertAccount("ann@work.example", "Work");
        long home = insertAccount("ann@home.example", "Home");
        long inbox = insertFolder(work, "Inbox");
        long archive = insertFolder(home, "Archive");
        long lunch = insertMessage(work, inbox, "Lunch");
        insertMessage(work, inbox, "Budget");
        insertMessage(home, archive, "Old");

        // The app's loaders read them back; the unified account authority serves the same rows.
        assertEquals("Home", AccountValue.findById(context, home).displayName);
        assertEquals("ann@work.example", AccountValue.findById(context, work).name);
        assertEquals("Archive", FolderValue.queryById(context, archive, false).name);
        MessageValue message = MessageValue.getMessageById(context, lunch, false);
        assertEquals("Lunch", message.subject);
        assertEquals(inbox, (long) message.getFolderId());
        assertEquals(List.of("Lunch", "Budget"), column(AttachmentContract2.MessageUris.CONTENT_URI,
                AttachmentContract2.MessageUris.PROJECTION, "subject", "folder_id = ?", String.valueOf(inbox)));
    }

    @Test
    public void deleteIntentRemovesTheMessageAndLicensingRefuses() {
        Uri lunch = ContentUris.withAppendedId(AttachmentContract2.MessageUris.CONTENT_URI, insertMessage(1, 1, "Lunch"));
        insertMessage(1, 1, "Budget");
        // As NotificationCoordinator sends it.
        Intent delete = new Intent("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE").setData(lunch)
                .setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.email.service.EmailIntentService"));
        context.startForegroundService(delete);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Budget"), column(AttachmentContract2.MessageUris.CONTENT_URI,
                AttachmentContract2.MessageUris.PROJECTION, "subject", null));

        // The licence query as ConciergeManager makes it.
        assertThrows(SecurityException.class, () -> ProfileManager.call2(context,
                ProfileManager.getCurrentProfile(context).serialNumber,
                Uri.parse("content://com.garrobex.licensing.service"), "1", context.getPackageName(), null));
    }
}
