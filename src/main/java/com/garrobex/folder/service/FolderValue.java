package com.garrobex.folder.service;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.data.UriBuilders;
import provider.FolderContract;

/**
 * One row of the companion's folder table (FolderContract.Folder).
 */
public class FolderValue {
    public long rowId = -1L;
    public Uri entityUri;
    public String mimeType;
    public long accountId;
    public Uri parentEntityUri;
    public Uri parentUri;
    public String parentId;
    public String name;
    public String description;
    public int type;
    public long state;
    public int capabilities;
    public String remoteId;
    public String parentRemoteId;
    public String syncData1;
    public String syncData2;
    public String syncData3;
    public String syncData4;
    public String syncData5;
    public int syncEnabled;

    public FolderValue() {
    }

    /**
     * Reads the current row; columns the cursor lacks keep their defaults.
     */
    public FolderValue(Cursor cursor) {
        rowId = getLong(cursor, "_id", rowId);
        entityUri = getUri(cursor, "entity_uri");
        mimeType = getString(cursor, "mime_type");
        accountId = getLong(cursor, "account_id", 0L);
        parentEntityUri = getUri(cursor, "parent_entity_uri");
        name = getString(cursor, "name");
        description = getString(cursor, "description");
        type = (int) getLong(cursor, "type", 0L);
        state = getLong(cursor, "state", 0L);
        capabilities = (int) getLong(cursor, "capabilities", 0L);
        remoteId = getString(cursor, "remote_id");
        parentRemoteId = getString(cursor, "parent_remote_id");
        syncData1 = getString(cursor, "sync1");
        syncData2 = getString(cursor, "sync2");
        syncData3 = getString(cursor, "sync3");
        syncData4 = getString(cursor, "sync4");
        syncData5 = getString(cursor, "sync5");
        syncEnabled = (int) getLong(cursor, "sync_enabled", 0L);
    }

    /**
     * Returns the folder with this row id, or null when there is none.
     */
    public static FolderValue queryById(Context context, long id, boolean callerIsSyncAdapter) {
        Uri uri = UriBuilders.withSyncAdapterFlag(
                ContentUris.withAppendedId(FolderContract.Folder.CONTENT_URI, id), callerIsSyncAdapter);
        try (Cursor cursor = context.getContentResolver().query(uri,
                FolderContract.Folder.FULL_PROJECTION, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? new FolderValue(cursor) : null;
        }
    }

    public ContentValues toContentValues(boolean excludeId) {
        ContentValues values = new ContentValues();
        if (!excludeId) {
            values.put("_id", rowId);
        }
        values.put("entity_uri", entityUri == null ? null : entityUri.toString());
        values.put("mime_type", mimeType);
        values.put("account_id", accountId);
        values.put("parent_entity_uri", parentEntityUri == null ? null : parentEntityUri.toString());
        values.put("name", name);
        values.put("description", description);
        values.put("type", type);
        values.put("state", state);
        values.put("capabilities", capabilities);
        values.put("remote_id", remoteId);
        values.put("parent_remote_id", parentRemoteId);
        values.put("sync1", syncData1);
        values.put("sync2", syncData2);
        values.put("sync3", syncData3);
        values.put("sync4", syncData4);
        values.put("sync5", syncData5);
        values.put("sync_enabled", syncEnabled);
        return values;
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index == -1 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    private static long getLong(Cursor cursor, String column, long fallback) {
        int index = cursor.getColumnIndex(column);
        return index == -1 || cursor.isNull(index) ? fallback : cursor.getLong(index);
    }

    private static Uri getUri(Cursor cursor, String column) {
        String value = getString(cursor, column);
        return value == null ? null : Uri.parse(value);
    }
}
