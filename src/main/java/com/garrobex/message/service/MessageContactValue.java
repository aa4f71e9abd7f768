/*
 * Holds one sender or recipient address row of a message and moves it between a content provider
 * cursor, ContentValues and a Parcel. Both inbound constructors end in fromContentValues: the
 * cursor constructor goes through fromCursor, which copies the columns that are present into a
 * ContentValues, and the Parcel constructor unpacks a ContentValues that writeToParcel wrote.
 * Outbound, toContentValues builds the column map that writeToParcel also uses, so parceling is a
 * round trip through the same column names. queryForMessage loads every row for one message id
 * through the cursor constructor.
 */
package com.garrobex.message.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import app.device.LogConfig;

import provider.AttachmentContract2.MessageContact;

import app.log.Logger;

/**
 * Contains the details of a message contact.
 * 
 * <p>
 * A message contact is an address for a sender or recipient of the message.
 * </p>
 * 
 * <p>
 * The address string is specific to the type of message, for example, for an email message the address is the email
 * address (such as example@example.example).
 * </p>
 * 
 * <p>
 * The name is the text that is optionally associated with the address.
 * </p>
 * 
 * <p>
 * The friendly name is an alias/alternate representation of the name.
 * </p>
 * 
 * <p>
 * The address type is used to indicate the format/domain for the address.
 * </p>
 * 
 */
public class MessageContactValue implements Parcelable {
    public MessageContactValue() {
    }

    /**
     * Starts at -1 and keeps that value when the copy constructor is told to exclude the id.
     */
    public long id = -1L;
    public String name;
    public String friendlyName;
    public String address;
    public int addressType;
    public int fieldType;
    public long messageId;
    public long accountId;

    /**
     * Returns one object per row whose message_id equals messageId, in cursor order; a null cursor
     * is logged and yields an empty list rather than null, and the cursor is closed even if
     * building a row throws.
     */
    public static ArrayList<MessageContactValue> queryForMessage(Context context, long messageId) {
        ArrayList<MessageContactValue> result = new ArrayList<MessageContactValue>();

        String sel = "message_id=?";
        Cursor cursor = context.getContentResolver().query(MessageContact.CONTENT_URI,
                MessageContact.PROJECTION, sel, new String[] { Long.toString(messageId) }, null);
        if (cursor != null)
        {
            try
            {
                while (cursor.moveToNext())
                {
                    MessageContactValue item = new MessageContactValue(cursor);
                    result.add(item);
                }
            }
            finally
            {
                cursor.close();
            }
        } else {
            Logger.error(LogConfig.logTag, "%s - null database cursor", Logger.getCallerInfo());
        }

        return result;
    }

    /**
     * String fields are always overwritten and become null when their key is absent, whereas the
     * four numeric fields after address change only when their key is present and otherwise keep
     * their current values (0 on a new object).
     */
    public void fromContentValues(ContentValues contentValues) {
        // Unlike the guarded keys below, _id is read and unboxed with no containsKey check, so the
        // values passed in must carry a non-null _id.
        id = contentValues.getAsLong("_id");
        name = contentValues.getAsString("name");
        friendlyName = contentValues.getAsString("friendly_name");
        address = contentValues.getAsString("address");
        if (contentValues.containsKey("address_type")) {
            addressType = contentValues.getAsInteger("address_type");
        }
        if (contentValues.containsKey("field_type")) {
            fieldType = contentValues.getAsInteger("field_type");
        }
        if (contentValues.containsKey("message_id")) {
            messageId = contentValues.getAsLong("message_id");
        }
        if (contentValues.containsKey("account_id")) {
            accountId = contentValues.getAsLong("account_id");
        }
    }

    /**
     * Copies only the columns the cursor actually has, each with its SQL type, so a column left
     * out of the projection falls back to the absent-key rules of fromContentValues.
     */
    public void fromCursor(Cursor cursor) {
        ContentValues contentValues = new ContentValues();
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues, "_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues, "message_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues, "account_id");

        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "friendly_name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "address");

        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, contentValues, "address_type");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, contentValues, "field_type");
        fromContentValues(contentValues);
    }

    /**
     * Null name and friendlyName are stored as empty strings while address is stored as is; when
     * excludeId is true no _id key is written at all.
     */
    public ContentValues toContentValues(boolean excludeId) {
        ContentValues contentValues = new ContentValues();

        if (!excludeId) {
            contentValues.put("_id", id);
        }
        contentValues.put("name", name == null ? "" : name);
        contentValues.put("friendly_name", friendlyName == null ? "" : friendlyName);
        contentValues.put("address", address);
        contentValues.put("address_type", addressType);
        contentValues.put("field_type", fieldType);
        contentValues.put("message_id", messageId);
        contentValues.put("account_id", accountId);
        return contentValues;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // Writes the full column map including _id, which the Parcel constructor needs because
        // fromContentValues reads _id unconditionally; as a result a null name comes back as an
        // empty string after a round trip.
        toContentValues(false).writeToParcel(dest, flag);
    }

    public static final Parcelable.Creator<MessageContactValue> CREATOR =
        new Parcelable.Creator<MessageContactValue>() {

        @Override
        public MessageContactValue createFromParcel(Parcel in) {

            return new MessageContactValue(in);
        }

        @Override
        public MessageContactValue[] newArray(int size) {

            return new MessageContactValue[size];
        }
    };

    /**
     * Excluded fields keep their defaults, so with both flags set the copy has id -1 and messageId
     * 0 but every other field taken from original.
     */
    public MessageContactValue(MessageContactValue original, boolean excludeId, boolean excludeMessageId) {
        if (!excludeId) {
            id = original.id;
        }
        name = original.name;
        friendlyName = original.friendlyName;
        address = original.address;
        addressType = original.addressType;
        fieldType = original.fieldType;
        if (!excludeMessageId) {
            messageId = original.messageId;
        }
        accountId = original.accountId;
    }

    public MessageContactValue(Parcel in) {
        fromContentValues(ContentValues.CREATOR.createFromParcel(in));
    }

    public MessageContactValue(Cursor cur) {
        fromCursor(cur);
    }
}
