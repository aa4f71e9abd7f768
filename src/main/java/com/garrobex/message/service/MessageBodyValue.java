/*
 * Holds one message body row and converts it between a provider Cursor, ContentValues and a
 * Parcel. readCursor copies the present columns, including the raw data blob, into ContentValues
 * for readContentValues, which is also the first step of the Parcel constructor. writeToParcel
 * writes toContentValues(false), then the legacy bytes with a length prefix, then a marker-guarded
 * file descriptor, and the Parcel constructor reads them back in that order. loadByMessageId
 * queries the body provider by message id and keeps only the first row.
 */
package com.garrobex.message.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import app.device.LogConfig;

import provider.AttachmentContract2;

import app.log.Logger;

/**
 * {@link Parcelable} presentation of a row in the body table.
 */
public class MessageBodyValue implements Parcelable {
    public long rowId;
    public long accountId;
    public long messageId;
    public int state;
    @Deprecated
    public byte[] legacyData;
    public String path;
    public String bodyUri;
    public String syncData1;
    public String syncData2;
    public String syncData3;
    public String syncData4;
    public String syncData5;
    public int bodyType;
    /** "offset,length" of the quoted original inside a reply body. */
    public String contentRange;
    /**
     * Travels only through the Parcel, never through ContentValues or the cursor.
     */
    public ParcelFileDescriptor fileDescriptor;

    public MessageBodyValue() { }

    /**
     * Takes ownership of the cursor and closes it whenever it is non-null. Returns the first row
     * as a value, or null when the cursor is null or empty.
     */
    protected static MessageBodyValue fromCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    MessageBodyValue v = new MessageBodyValue();
                    v.readCursor(cursor);
                    return v;
                }
            } finally {
                cursor.close();
            }
        } else {
            Logger.error(LogConfig.logTag, "%s - null database cursor", Logger.getCallerInfo());
        }

        return null;
    }

    /**
     * If several body rows share the message id, only the first row the provider returns is used.
     */
    public static MessageBodyValue loadByMessageId(Context context, long messageId) {
        return fromCursor(context.getContentResolver().query(
            AttachmentContract2.BodyProjection.CONTENT_URI,
            AttachmentContract2.BodyProjection.DEFAULT_PROJECTION, "message_id=?",
            new String[] { Long.toString(messageId) }, null));
    }

    /**
     * Returns the legacy body data as text, or an empty string when there is none.
     */
    @Deprecated
    public String getDataText() { return legacyData != null ? new String(legacyData) : ""; }
    /**
     * Only a bodyType of exactly 1 counts. bodyType stays 0 unless a type key was read.
     */
    public boolean isPlainType() { return bodyType == 1; }

    /**
     * Guarded keys keep their current values when absent. legacyData and the five sync fields are
     * always assigned, so absent keys reset them to null. A present _id, account_id, message_id,
     * state or type key must hold a non-null value, because it is unboxed into a primitive.
     */
    public void readContentValues(ContentValues values) {
        if (values.containsKey("_id")) {
            rowId = values.getAsLong("_id");
        }
        if (values.containsKey("account_id")) {
            accountId = values.getAsLong("account_id");
        }
        if (values.containsKey("message_id")) {
            messageId = values.getAsLong("message_id");
        }
        if (values.containsKey("state")) {
            state = values.getAsInteger("state");
        }
        legacyData = values.getAsByteArray("data");
        if (values.containsKey("path")) {
            path = values.getAsString("path");
        }
        if (values.containsKey("message_body_uri")) {
            bodyUri = values.getAsString("message_body_uri");
        }
        if (values.containsKey("type")) {
            bodyType = values.getAsInteger("type");
        }
        syncData1 = values.getAsString("sync1");
        syncData2 = values.getAsString("sync2");
        syncData3 = values.getAsString("sync3");
        syncData4 = values.getAsString("sync4");
        syncData5 = values.getAsString("sync5");
    }

    public void readCursor(Cursor c) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorLongToContentValuesIfPresent(
            c, values, "_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(
            c, values, "message_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(
            c, values, "account_id");

        // The blob is copied by direct column lookup; a missing column gives index -1 and is
        // skipped.
        int idx = c.getColumnIndex("data");
        if (idx != -1) {
            values.put("data", c.getBlob(idx));
        }

        DatabaseUtils.cursorIntToContentValuesIfPresent(
            c, values, "type");
        DatabaseUtils.cursorStringToContentValuesIfPresent(
            c, values, "path");
        DatabaseUtils.cursorStringToContentValuesIfPresent(
            c, values, "message_body_uri");
        DatabaseUtils.cursorIntToContentValuesIfPresent(
            c, values, "state");
        DatabaseUtils.cursorStringToContentValuesIfPresent(
            c, values, "sync1");
        DatabaseUtils.cursorStringToContentValuesIfPresent(
            c, values, "sync2");
        DatabaseUtils.cursorStringToContentValuesIfPresent(
            c, values, "sync3");
        DatabaseUtils.cursorStringToContentValuesIfPresent(
            c, values, "sync4");
        DatabaseUtils.cursorStringToContentValuesIfPresent(
            c, values, "sync5");
        readContentValues(values);
    }

    /**
     * Writes every listed field unconditionally, including null values and the data blob.
     * fileDescriptor is not part of the map.
     */
    public ContentValues toContentValues(boolean skipId) {
        final ContentValues cv = new ContentValues();

        if (!skipId) {
            cv.put("_id", rowId);
        }

        cv.put("account_id", accountId);
        cv.put("message_id", messageId);
        cv.put("state", state);
        cv.put("data", legacyData);
        cv.put("path", path);
        cv.put("message_body_uri", bodyUri);
        cv.put("type", bodyType);
        cv.put("sync1", syncData1);
        cv.put("sync2", syncData2);
        cv.put("sync3", syncData3);
        cv.put("sync4", syncData4);
        cv.put("sync5", syncData5);

        return cv;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        toContentValues(false).writeToParcel(dest, flags);

        // The bytes are written again after the map. The length written first lets the Parcel
        // constructor allocate an array of exactly the size readByteArray expects, and -1 marks
        // null.
        if (legacyData != null) {
            dest.writeInt(legacyData.length);
            dest.writeByteArray(legacyData);
        } else {
            dest.writeInt(-1);
        }

        // Writes 1 or 0 so the reader knows whether a descriptor follows.
        if (fileDescriptor != null) {
            dest.writeInt(1);
            fileDescriptor.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
    }

    public MessageBodyValue(Cursor c) { readCursor(c); }

    public MessageBodyValue(Parcel in) {
        // Must be read first, matching writeToParcel. It sets legacyData from the data key before
        // the explicit bytes below replace it.
        readContentValues(ContentValues.CREATOR.createFromParcel(in));

        int size = in.readInt();
        // A size of -1 means no bytes were written, so legacyData stays as read from the map; a
        // size of 0 yields an empty array.
        if (size >= 0) {
            legacyData = new byte[size];
            in.readByteArray(legacyData);
        }

        // A descriptor is read only after a positive marker; writeToParcel writes 1 or 0.
        if (in.readInt() > 0) {
            fileDescriptor = in.readFileDescriptor();
        }
    }

    public static final Creator<MessageBodyValue> CREATOR = new Creator<MessageBodyValue>() {

        @Override
        public MessageBodyValue createFromParcel(Parcel source) {
            return new MessageBodyValue(source);
        }

        @Override
        public MessageBodyValue[] newArray(int size) {
            return new MessageBodyValue[size];
        }
    };
}
