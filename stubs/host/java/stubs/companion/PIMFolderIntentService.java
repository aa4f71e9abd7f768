/*
 * Stand-in for the companion's com.garrobex.pim.service.PIMFolderIntentService: creates, renames
 * and deletes folders in the stand-in's folder table (FolderContract's columns), as the app's folder
 * dialogs ask, and answers through the PendingIntent they hand over ("folder_crud_response"):
 * result 0 when done, 2 with the name when the parent already holds a folder of that name. A sync
 * request of the on-demand sync dialog is carried out on the folder's row: a demand sync records
 * when the folder was synced, "always sync" turns its sync on (its row and its data graph entries,
 * whose state bit 28 the folder lists read). The data graph's folder rows (linked_entity, which
 * the folder picker and drawer read) follow a folder created, renamed or deleted.
 */
package stubs.companion;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import app.datagraph.DataGraphUris;
import provider.FolderContract;

public class PIMFolderIntentService extends Service {
    private static final String ACTION = "com.garrobex.intent.action.PIM_FOLDER_ACTION_";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String name = intent.getStringExtra("folder_name");
            int result = handle(intent, name);
            PendingIntent response = intent.getParcelableExtra("folder_crud_response");
            if (response != null) {
                try {
                    response.send(this, result, new Intent().putExtra("action", intent.getAction())
                            .putExtra("folder_name", name));
                } catch (PendingIntent.CanceledException e) {
                    // The dialog is gone: nobody waits for the answer.
                }
            }
        }
        return START_NOT_STICKY;
    }

    private int handle(Intent intent, String name) {
        ContentResolver resolver = getContentResolver();
        Uri folders = FolderContract.Folder.CONTENT_URI;
        String action = String.valueOf(intent.getAction());
        if (action.equals(ACTION + "CREATE_FOLDER")) {
            String account = String.valueOf(intent.getLongExtra("account_id", -1L));
            String parent = intent.getStringExtra("parent_folder_uri");
            if (parent == null && intent.getLongExtra("parent_folder_id", -1L) >= 0) {
                // a new subfolder: the dialog names its parent by the parent's row
                parent = ContentUris.withAppendedId(folders, intent.getLongExtra("parent_folder_id", -1L)).toString();
            }
            try (Cursor c = resolver.query(folders, new String[]{"_id"},
                    "account_id = ? AND name = ? AND ifnull(parent_entity_uri, '') = ?",
                    new String[]{account, name, parent == null ? "" : parent}, null)) {
                if (c != null && c.moveToFirst()) {
                    return 2;
                }
            }
            ContentValues values = new ContentValues();
            values.put("account_id", account);
            values.put("name", name);
            values.put("parent_entity_uri", parent);
            values.put("type", intent.getIntExtra("folder_type", 0));
            values.put("mime_type", intent.getType());
            Uri row = resolver.insert(folders, values);
            values.clear();
            values.put("entity_uri", String.valueOf(row));
            resolver.update(row, values, null, null);
            listFolder(resolver, row, Long.parseLong(account), name, parent, intent.getBooleanExtra("enable_sync", false));
            return 0;
        }
        Uri data = intent.getData();
        if (data == null) {
            return 1;
        }
        // The folder by its row URI, or by the entity URI the row keeps.
        boolean own = Companion.serves(data.getAuthority())
                && String.valueOf(data.getLastPathSegment()).matches("\\d+");
        Uri target = own ? data : folders;
        String selection = own ? null : "entity_uri = ?";
        String[] args = own ? null : new String[]{data.toString()};
        if (action.equals("com.garrobex.intent.action.PIM_FOLDER_DEMAND_SYNC") || action.equals(ACTION + "ENABLE_SYNC")) {
            ContentValues values = new ContentValues();
            values.put("last_sync_time", System.currentTimeMillis());
            if (action.equals(ACTION + "ENABLE_SYNC")) {
                values.put("sync_enabled", 1);
                ContentValues open = new ContentValues();
                open.put("state", "state | " + (1L << 28));
                resolver.update(Uri.parse("content://com.garrobex.datagraph.provider/linked_entity"), open,
                        "uri = ?", new String[]{data.toString()});
            }
            return resolver.update(target, values, selection, args) > 0 ? 0 : 1;
        }
        if (action.equals(ACTION + "EDIT_FOLDER")) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            return inGraph(resolver, data, name, resolver.update(target, values, selection, args));
        } else if (action.equals(ACTION + "DELETE_FOLDER")) {
            return inGraph(resolver, data, null, resolver.delete(target, selection, args));
        }
        return 1;
    }

    /**
     * The data graph's row of a new folder, which the folder lists read: enabled (state bit 29),
     * deletable (30), synced (28) when asked, folder flags 0x801 at bit 4 (syncable, a target for
     * filing), under its parent's row.
     */
    private static void listFolder(ContentResolver resolver, Uri row, long account, String name, String parent, boolean sync) {
        ContentValues values = new ContentValues();
        values.put("account_id", account);
        values.put("mime_type", "vnd.android.cursor.item/vnd.bb.email-folder");
        values.put("duid", ContentUris.parseId(row));
        values.put("uri", row.toString());
        values.put("primary_text", name);
        values.put("state", (1L << 29) | (1L << 30) | (0x801L << 4) | (sync ? 1L << 28 : 0L));
        values.put("group_id", account);
        values.put("system_state", 0L);
        if (parent != null) {
            try (Cursor c = resolver.query(DataGraphUris.LINKED_ENTITY_URI, new String[]{"duid"}, "uri = ?",
                    new String[]{parent}, null)) {
                if (c != null && c.moveToFirst()) {
                    values.put("parent_duid", c.getLong(0));
                }
            }
        }
        resolver.insert(DataGraphUris.LINKED_ENTITY_URI, values);
    }

    /**
     * The data graph's row of a renamed folder takes its new name, that of a deleted one (no name)
     * goes: 0 when the folder changed, else 1.
     */
    private static int inGraph(ContentResolver resolver, Uri folder, String name, int changed) {
        if (changed == 0) {
            return 1;
        }
        if (name == null) {
            resolver.delete(DataGraphUris.LINKED_ENTITY_URI, "uri = ?", new String[]{folder.toString()});
        } else {
            ContentValues values = new ContentValues();
            values.put("primary_text", name);
            resolver.update(DataGraphUris.LINKED_ENTITY_URI, values, "uri = ?", new String[]{folder.toString()});
        }
        return 0;
    }
}
