package com.garrobex.folder.service;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import app.data.UriBuilders;
import provider.FolderContract;

/**
 * One row of the companion's folder table (FolderContract.Folder).
 */
public class FolderValue implements Parcelable {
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
     * Sent in an intent extra ("folder_value") to the companion's folder service.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        Uri.writeToParcel(dest, entityUri);
        dest.writeString(mimeType);
        dest.writeLong(accountId);
        Uri.writeToParcel(dest, parentEntityUri);
        Uri.writeToParcel(dest, parentUri);
        dest.writeStringArray(new String[]{parentId, name, description});
        dest.writeInt(type);
        dest.writeLong(state);
        dest.writeInt(capabilities);
        dest.writeStringArray(new String[]{remoteId, parentRemoteId, syncData1, syncData2, syncData3, syncData4, syncData5});
        dest.writeInt(syncEnabled);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FolderValue> CREATOR = new Creator<FolderValue>() {
        @Override
        public FolderValue createFromParcel(Parcel in) {
            FolderValue value = new FolderValue();
            value.rowId = in.readLong();
            value.entityUri = Uri.CREATOR.createFromParcel(in);
            value.mimeType = in.readString();
            value.accountId = in.readLong();
            value.parentEntityUri = Uri.CREATOR.createFromParcel(in);
            value.parentUri = Uri.CREATOR.createFromParcel(in);
            String[] names = in.createStringArray();
            value.parentId = names[0];
            value.name = names[1];
            value.description = names[2];
            value.type = in.readInt();
            value.state = in.readLong();
            value.capabilities = in.readInt();
            String[] remote = in.createStringArray();
            value.remoteId = remote[0];
            value.parentRemoteId = remote[1];
            value.syncData1 = remote[2];
            value.syncData2 = remote[3];
            value.syncData3 = remote[4];
            value.syncData4 = remote[5];
            value.syncData5 = remote[6];
            value.syncEnabled = in.readInt();
            return value;
        }

        @Override
        public FolderValue[] newArray(int size) {
            return new FolderValue[size];
        }
    };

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
