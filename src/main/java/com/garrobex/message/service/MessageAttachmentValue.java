/*
 * Represents an attachment row together with details of its owning message, extending
 * AttachmentValue with message id, sender, sender address, subject, state and timestamp. The
 * static finders query the attachment provider by message or attachment id and build each value
 * with readCursor. readCursor copies the columns the cursor has into ContentValues for
 * fromContentValues, which lets the superclass read its keys first and then reads each message key
 * only when present. toContentValues appends the same message keys to the superclass map. The
 * Parcel constructor reads a ContentValues followed by an optional file descriptor.
 */
package com.garrobex.message.service;

import app.attachment.AttachmentValue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import app.device.LogConfig;

import app.log.Logger;

import provider.AttachmentContract2;

public class MessageAttachmentValue extends AttachmentValue {
    /**
     * Columns requested by findByMessageUri and loadById. It holds no sender, sender_address,
     * message_timestamp, message_state or message_subject column, so values loaded through these
     * queries keep their defaults for those fields.
     */
    public static final String[] projection = {
            "_id",
            "name",
            "mime_type",
            "uri",
            "cached_file",
            "remote_id",
            "message_id",
            "account_id",
            "size",
            "downloaded_size",
            "state",
            "flags",
            "sync1",
            "sync2",
            "sync3",
            "sync4",
            "sync5"
    };
    public String sender;
    public long messageState;
    public String messageSubject;
    public long messageTimestamp;
    public String senderAddress;
    public long messageId;

    public MessageAttachmentValue() {
        super();
    }

    /**
     * Reads the cursor's current row; callers position the cursor first.
     */
    public MessageAttachmentValue(Cursor cursor) {
        readCursor(cursor);
    }
    /**
     * Expects a ContentValues followed by an int marker. Only a positive marker is followed by a
     * ParcelFileDescriptor, which is stored in the inherited file field. These reads must stay in
     * the same order as the writes that produced the parcel.
     */
    public MessageAttachmentValue(Parcel in) {
        super();
        fromContentValues(ContentValues.CREATOR.createFromParcel(in));
        if (in.readInt() > 0) {
            file = ParcelFileDescriptor.CREATOR.createFromParcel(in);
        }
    }

    public static List<MessageAttachmentValue> findByMessageUri(Context context, Uri messageUri) {
        // Only the trailing numeric id of the URI is used: a URI ending in /42 queries
        // message_id=42, and the rest of the URI is ignored.
        long messageId = ContentUris.parseId(messageUri);
        Cursor cursor = context.getContentResolver().query(
            AttachmentContract2.AttachmentColumns.CONTENT_URI, projection, "message_id=?",
            new String[] { String.valueOf(messageId) }, null);
        // Passes the cursor to readAllFromCursor, which closes it.
        return readAllFromCursor(cursor);
    }

    /**
     * Advances with moveToNext from the cursor's current position, so a fresh cursor yields one
     * value per row. A null cursor is logged and gives an empty list; the result is never null.
     */
    protected static List<MessageAttachmentValue> readAllFromCursor(Cursor cursor) {
        List<MessageAttachmentValue> list = new ArrayList<MessageAttachmentValue>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    list.add(new MessageAttachmentValue(cursor));
                }
            } finally {
                cursor.close();
            }
        } else {
            Logger.error(LogConfig.logTag, "%s - null database cursor", Logger.getCallerInfo());
        }

        return list;
    }

    public static List<MessageAttachmentValue> listByMessageId(Context context, long messageId) {
        // Builds a message URI only so that findByMessageUri can parse the id back out. The result
        // equals a direct message_id query for messageId.
        Uri messageUri = ContentUris.withAppendedId(AttachmentContract2.MessageUris.CONTENT_URI, messageId);
        return findByMessageUri(context, messageUri);
    }

    /**
     * Queries the single-row attachment URI. Returns null when the row is missing or the query
     * gives no cursor, and closes any cursor it gets.
     */
    public static MessageAttachmentValue loadById(Context context, long attachmentId) {
        Uri attachmentUri = ContentUris.withAppendedId(AttachmentContract2.AttachmentColumns.CONTENT_URI, attachmentId);
        Cursor cursor = context.getContentResolver().query(attachmentUri, projection, null, null, null);
        MessageAttachmentValue value = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    value = new MessageAttachmentValue(cursor);
                }
            } finally {
                cursor.close();
            }
        } else {
            Logger.error(LogConfig.logTag, "%s - null database cursor", Logger.getCallerInfo());
        }
        return value;
    }

    @Override
    public void fromContentValues(ContentValues cv) {
        super.fromContentValues(cv);
        // The superclass reads its keys first, then each message key is read only when present.
        // Absent keys leave the fields at their current values.
        if (cv.containsKey("message_id")) { messageId = cv.getAsLong("message_id"); }
        if (cv.containsKey("sender")) { sender = cv.getAsString("sender"); }
        if (cv.containsKey("sender_address")) { senderAddress = cv.getAsString("sender_address"); }
        if (cv.containsKey("message_timestamp")) { messageTimestamp = cv.getAsLong("message_timestamp"); }
        if (cv.containsKey("message_state")) { messageState = cv.getAsLong("message_state"); }
        if (cv.containsKey("message_subject")) { messageSubject = cv.getAsString("message_subject"); }
    }

    @Override
    public ContentValues toContentValues(boolean skipId) {
        final ContentValues cv = super.toContentValues(skipId);
        cv.put("message_id", messageId);
        cv.put("sender", sender);
        cv.put("sender_address", senderAddress);
        cv.put("message_state", messageState);
        cv.put("message_timestamp", messageTimestamp);
        cv.put("message_subject", messageSubject);
        return cv;
    }

    public void readCursor(Cursor c) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorLongToContentValuesIfPresent(
                c, values, "_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(
                c, values, "name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(
                c, values, "mime_type");
        DatabaseUtils.cursorStringToContentValuesIfPresent(
                c, values, "uri");
        DatabaseUtils.cursorStringToContentValuesIfPresent(
                c, values, "cached_file");
        DatabaseUtils.cursorLongToContentValuesIfPresent(
                c, values, "size");
        DatabaseUtils.cursorLongToContentValuesIfPresent(
                c, values, "downloaded_size");
        DatabaseUtils.cursorIntToContentValuesIfPresent(
                c, values, "state");
        DatabaseUtils.cursorIntToContentValuesIfPresent(
                c, values, "flags");
        DatabaseUtils.cursorLongToContentValuesIfPresent(
                c, values, "account_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(
                c, values, "message_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(
            c, values, "remote_id");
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
        // These message columns are not in projection, so they are copied only when a cursor from
        // some other query provides them.
        DatabaseUtils.cursorStringToContentValuesIfPresent(
                c, values, "sender");
        DatabaseUtils.cursorStringToContentValuesIfPresent(
                c, values, "sender_address");
        DatabaseUtils.cursorLongToContentValuesIfPresent(
                c, values, "message_timestamp");
        DatabaseUtils.cursorLongToContentValuesIfPresent(
                c, values, "message_state");
        DatabaseUtils.cursorStringToContentValuesIfPresent(
                c, values, "message_subject");
        fromContentValues(values);
    }

    @Override
    public String toString() {
        return "MessageAttachmentValue{" +
                "id='" + rowId + '\'' +
                ", state='" + state + '\'' +
                ", size='" + size + '\'' +
                ", flags='" + flags + '\'' +
                ", data uri='" + uri + '\'' +
                ", downloaded size='" + downloadedSize + '\'' +
                ", mime type='" + mimeType + '\'' +
                ", account id='" + accountId + '\'' +
                ", cached file uri='" + cachedFile + '\'' +
                ", destination='" + reserved + '\'' +
                ", file name='" + name + '\'' +
                ", message id='" + messageId + '\'' +
                ", message state='" + messageState + '\'' +
                ", message subject='" + messageSubject + '\'' +
                ", message time stamp='" + messageTimestamp + '\'' +
                ", remote id'" + remoteId + '\'' +
                ", sender='" + sender + '\'' +
                ", sender address='" + senderAddress + '\'' +
                '}';
    }

    public static final Parcelable.Creator<MessageAttachmentValue> CREATOR = new Parcelable.Creator<MessageAttachmentValue>() {

        @Override
        public MessageAttachmentValue createFromParcel(Parcel source) {
            return new MessageAttachmentValue(source);
        }

        @Override
        public MessageAttachmentValue[] newArray(int size) {
            return new MessageAttachmentValue[size];
        }
    };
}
