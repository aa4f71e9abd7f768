package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.folder.service.FolderValue;

import java.util.HashMap;

import app.device.LogConfig;
import app.log.Logger;
import provider.FolderContract;

/**
 * Container class with useful mail folder queries.
 */
public class FolderQueries {

    /**
     * This value is written as the string "-1" for parent references that do not exist.
     */
    public static final Long INVALID_ID = -1L;
    public static final String[] ID_PROJECTION = new String[]{
            "_id"
    };
    public static final String[] FOLDER_PROJECTION = new String[]{
            "_id", "name", "remote_id", "parent_remote_id", "account_id", "type", "sync1", "sync2", "sync3", "sync4", "state", "capabilities", "dirty", "last_sync_timestamp", "sync_enabled", "sync_on_demand_invoked_timestamp"
    };

    public static final int[] typeIndexes = {
            1, 2, 3, 4, 5
    };

    public static final int[] stateIndexes = {
            1, 2, 4, 5
    };

    public static final int[] syncIndexes = {
            1, 3, 4, 42
    };

    private static final HashMap<Integer, Boolean> typeSupport = new HashMap<>(15);

    static {
        typeSupport.put(1, Boolean.TRUE);
        typeSupport.put(21, Boolean.FALSE);
        typeSupport.put(2, Boolean.TRUE);
        typeSupport.put(4, Boolean.TRUE);
        typeSupport.put(5, Boolean.FALSE);
        typeSupport.put(41, Boolean.TRUE);
        typeSupport.put(42, Boolean.TRUE);
        typeSupport.put(43, Boolean.TRUE);
        typeSupport.put(46, Boolean.TRUE);
        typeSupport.put(49, Boolean.TRUE);
        typeSupport.put(50, Boolean.TRUE);
        typeSupport.put(51, Boolean.TRUE);
        typeSupport.put(52, Boolean.TRUE);
        typeSupport.put(6, Boolean.FALSE);
        typeSupport.put(77, Boolean.FALSE);
    }

    /**
     * Inserts a search folder row for accountId. Returns the new id as a string, or null if the
     * insert returns no Uri. When the parent folder is found, its row supplies the default values
     * and its remote id becomes the parent reference.
     */
    public static String createSearchFolder(Context context, long accountId, long parentId, String name) {
        // look up the parent folder, used as a template for the search folder
        FolderValue folder = FolderValue.queryById(context, parentId, false);
        ContentValues values;
        if (folder != null) {
            // set default values for the search folder based on the source folder.
            values = folder.toContentValues(true);
            // remove the values that are not needed
            values.remove("entity_uri");
            // set some mandatory fields
            values.put("parent_remote_id", folder.remoteId);
        } else {
            // Without a parent row, the new folder gets "-1" as its parent remote id.
            values = new ContentValues();
            values.put("parent_remote_id", Long.toString(INVALID_ID));
        }
        // These fields are set after the template copy, so they override whatever the parent
        // folder carried.
        values.put("remote_id", "");
        values.put("parent_entity_uri", Long.toString(INVALID_ID));
        values.put("name", name);
        values.put("account_id", accountId);
        values.put("type", 22);
        values.put("sync_enabled", 0);
        values.remove("sync5");
        values.put("capabilities", 3840);
        values.put("mime_type", "vnd.android.cursor.item/vnd.bb.email-folder");
        values.put("description", "temporal search folder");
        values.put("state", 0);
        Uri uri = context.getContentResolver().insert(FolderContract.Folder.NOTIFY_URI, values);
        if (uri != null) {
            // retrieve the id and returns it.
            String folderId = uri.getLastPathSegment();
            // The id is the last path segment of the returned Uri, so a Uri ending in /17 gives
            // "17".
            Logger.debug(LogConfig.logTag, "Create search folder %s with id %s", name, folderId);
            return folderId;
        } else {
            // log and return null.
            Logger.warn(LogConfig.logTag, "Fail to create search folder %s", name);
            return null;
        }
    }

    /**
     * Checks whether the specified int value is one of {@link #typeIndexes}.
     */
    public static boolean isKnownIndex(final int aIndex) {
        // A linear search over the five entries of typeIndexes, whose order does not matter.
        for (int knownIndex : typeIndexes) {
            if (aIndex == knownIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queries for a folder specified by its account and remote identifier.
     *
     * @param accountId identifier for the account that the folder being queried belongs to
     * @param remoteId  remote identifier of the folder being queried
     * @return {@link FolderValue} corresponding to the remote identifier being queried. null if no such folder exists.
     */
    public static FolderValue findByRemoteId(final Context context,
                                             final long accountId, final String remoteId) {
        FolderValue folder = null;

        // The order must match the placeholders in the selection: the remote id first, then the
        // account id.
        String[] selectionArgs = {
                remoteId, Long.toString(accountId)
        };
        try (Cursor cursor = context.getContentResolver().query(FolderContract.Folder.NOTIFY_URI,
                FolderContract.Folder.FULL_PROJECTION, "remote_id=? and account_id=?", selectionArgs, null)) {

            if (cursor != null) {
                // If several rows match, only the first one is used.
                if (cursor.moveToFirst()) {
                    folder = new FolderValue(cursor);
                }
            } else {
                // A null cursor is logged and treated as not found.
                Logger.error(LogConfig.logTag, "%s - null database cursor", Logger.getCallerInfo());
            }
        }

        return folder;
    }
}
