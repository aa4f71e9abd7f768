package com.garrobex.message.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import app.device.LogConfig;

import provider.AccountContract;

import app.log.Logger;

/**
 * This class is primarily used for retrieving, inserting and updating account settings.
 *
 */
public class AccountAttributeValue implements Parcelable {
    /**
     * Stays -1 unless an "_id" value has been applied.
     */
    public long id = -1L;
    /** Id of the account */
    public long accountKey;
    /**
     * Name of the account attribute. Could be a capability or simply a settings related attribute.
     */
    public String name;
    /**
     * The value of the account attribute.
     */
    public byte[] valueBytes;
    /** The type of pim content. Could be MAIL, CALENDAR, CONTACTS etc. */
    public String pimType;
    /**
     * Holds a Cursor.FIELD_TYPE_* constant and decides how valueBytes is decoded. Only
     * loadFromCursor and the Parcel constructor set it, and applyValues never does. The Parcel
     * constructor infers it from the Java type of the parcelled value.
     */
    public int valueType;

    /**
     * Instantiates a new AccountAttributeValue.
     */
    public AccountAttributeValue() {
    }

    /**
     * Loads all Account attributes for the Account using Account ID and Pim type.
     *
     * @param context Context of the caller
     * @param accountId Id of the Account in Accounts Database
     * @param pimType  String value pim type.
     * @return List of AccountAttributeValues with the provided Account ID and Pim Type;
     *         empty if none were found.
     */
    public static List<AccountAttributeValue> listForAccount(Context context, long accountId,
                                                             String pimType) {
        List<AccountAttributeValue> attributes = new ArrayList<>();
        Cursor c = context.getContentResolver().query(
                AccountContract.AccountSettingsUris.uri,
                AccountContract.AccountSettingsUris.projection,
                "account_key=? AND pim_type=?",
                new String[]{Long.toString(accountId), pimType},
                null);

        // A null cursor yields an empty list and a log line, never null. The finally block closes
        // the cursor even if building a row throws.
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    attributes.add(new AccountAttributeValue(c));
                }
            } finally {
                c.close();
            }
        } else {
            Logger.error(LogConfig.logTag, "%s - null database cursor", Logger.getCallerInfo());
        }

        return attributes;
    }

    /* getters */

    public Object getValue() {
        switch (valueType) {
            case Cursor.FIELD_TYPE_STRING:
                // Decodes with the platform default charset, the same one used by getBytes() in
                // applyValues and loadFromCursor.
                return new String(valueBytes);
            case Cursor.FIELD_TYPE_INTEGER:
                // Integers are kept as their decimal text. For example, 42 is stored as the two
                // bytes of "42" and parsed back here. Non-numeric bytes throw
                // NumberFormatException.
                return new Integer(Integer.parseInt(new String(valueBytes)));
            default:
                return valueBytes;
        }
    }

    /*
       CP Util Methods
    */

    /**
     * applyValues takes a ContentValues class and sets the fields of the corresponding the
     * object instance with the values that are provided.
     *
     * @param contentValues ContentValues object with the new values for this object
     */
    public void applyValues(ContentValues contentValues) {
        if (contentValues.containsKey("_id")) {
            id = contentValues.getAsLong("_id");
        }
        if (contentValues.containsKey("account_key")) {
            accountKey = contentValues.getAsLong("account_key");
        }
        if (contentValues.containsKey("value")) {
            // Strings and Integers become text bytes, and a Boolean becomes the single byte '1' or
            // '0'. Any other type must already be a byte[].
            if (contentValues.get("value") instanceof String
                    || contentValues.get("value") instanceof Integer) {
                valueBytes = contentValues.getAsString("value").getBytes();
            } else if (contentValues.get("value") instanceof Boolean) {
                valueBytes = new byte[1];
                valueBytes[0] = contentValues.getAsBoolean("value")
                        ? (byte) '1' : (byte) '0';
            } else {
                valueBytes = contentValues.getAsByteArray("value");
            }
        }
        // Overwritten without a containsKey check, so a missing key sets the field to null.
        name = contentValues.getAsString("name");
        pimType = contentValues.getAsString("pim_type");
    }

    /**
     * Loads the object's member variables from the provided cursor.
     * @param cursor the cursor to load the member variables from.
     */
    public void loadFromCursor(Cursor cursor) {
        ContentValues contentValues = new ContentValues();
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues,
                "_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues,
                "account_key");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues,
                "name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues,
                "pim_type");
        // The value column is read by hand because its SQL type varies per row. The type is
        // recorded before reading. TEXT is turned into bytes here and reaches the byte[] branch of
        // applyValues. INTEGER is stored as its decimal text. A NULL column leaves valueBytes
        // null.
        int index = cursor.getColumnIndex("value");
        if (index != -1) {
            valueType = cursor.getType(index);

            if (valueType == Cursor.FIELD_TYPE_INTEGER) {
                contentValues.put("value", cursor.getInt(index));
            } else if (valueType == Cursor.FIELD_TYPE_STRING) {
                contentValues.put("value",
                        cursor.getString(index).getBytes());
            } else {
                contentValues.put("value", cursor.getBlob(index));
            }
        }

        applyValues(contentValues);
    }

    /**
     * toContentValues takes the object's member variables and stores them in a
     * new ContentValues object.
     *
     * @param withoutId Boolean that indicates whether the ID field should be left out.
     * @return ContentValues object with all object's member fields stored.
     */
    public ContentValues toContentValues(boolean withoutId) {
        ContentValues values = new ContentValues();
        if (!withoutId) {
            values.put("_id", id);
        }
        values.put("account_key", accountKey);
        values.put("name", name);
        values.put("pim_type", pimType);

        // Mirrors getValue, so an integer attribute goes back to the provider as an Integer rather
        // than as bytes.
        switch (valueType) {
            case Cursor.FIELD_TYPE_INTEGER:
                values.put("value",
                        new Integer(Integer.parseInt(new String(valueBytes))));
                break;
            case Cursor.FIELD_TYPE_STRING:
                values.put("value", new String(valueBytes));
                break;
            default:
                values.put("value", valueBytes);
                break;
        }

        return values;
    }

    /*
        Parcelable implementation
    */

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole parcel is a single ContentValues that includes the id. valueType is not part
        // of it.
        toContentValues(false).writeToParcel(dest, flags);
    }

    /** A separate constructor with the Cursor */
    public AccountAttributeValue(Cursor cursor) {
        this();
        loadFromCursor(cursor);
    }

    /**
     * Instantiates a new AccountAttributeValue with the provided parcel.
     *
     * @param in The Parcel
     */
    public AccountAttributeValue(Parcel in) {
        // Must read exactly what writeToParcel wrote: one ContentValues.
        ContentValues cv = ContentValues.CREATOR.createFromParcel(in);
        applyValues(cv);
        if (cv.get("value") instanceof Integer) {
            valueType = Cursor.FIELD_TYPE_INTEGER;
        } else if (cv.get("value") instanceof String) {
            valueType = Cursor.FIELD_TYPE_STRING;
        }
    }

    /** Parcelable Creator */
    public static final Parcelable.Creator<AccountAttributeValue> CREATOR
            = new Parcelable.Creator<AccountAttributeValue>() {

        /** {@inheritDoc} */
        @Override
        public AccountAttributeValue createFromParcel(Parcel in) {
            return new AccountAttributeValue(in);
        }

        /** {@inheritDoc} */
        @Override
        public AccountAttributeValue[] newArray(int size) {
            return new AccountAttributeValue[size];
        }
    };
}
