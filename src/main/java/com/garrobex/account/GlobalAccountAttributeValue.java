package com.garrobex.account;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import app.device.LogConfig;

import provider.AccountContract;

import app.log.Logger;

/**
 * One name/value row of the global account attributes, with the value held as raw bytes. It is
 * parceled as ContentValues, so the parcel and the database use the same keys "_id", "name" and
 * "value".
 */
public class GlobalAccountAttributeValue implements Parcelable {
    public static final Parcelable.Creator<GlobalAccountAttributeValue> CREATOR = new Parcelable.Creator<GlobalAccountAttributeValue>() {
        @Override
        public GlobalAccountAttributeValue createFromParcel(Parcel source) {
            return new GlobalAccountAttributeValue(source);
        }

        @Override
        public GlobalAccountAttributeValue[] newArray(int size) {
            return new GlobalAccountAttributeValue[size];
        }
    };

    /**
     * The row id.
     */
    private long rowId = -1;

    /**
     * Name of the attribute.
     */
    private String name = null;

    /**
     * Value.
     */
    private byte[] value = null;

    /**
     * Create a new instance of {@code GlobalAccountAttributeValue}.
     */
    public GlobalAccountAttributeValue() {
    }

    /**
     * Create a new instance of {@code GlobalAccountAttributeValue} and load the state from a cursor.
     *
     * @param cursor public query cursor
     */
    public GlobalAccountAttributeValue(final Cursor cursor) {
        this();

        loadFromCursor(cursor);
    }

    /**
     * Create a new instance of {@code GlobalAccountAttributeValue} and load the state from a parcel.
     *
     * @param parcel parcel containing attribute state
     */
    public GlobalAccountAttributeValue(final Parcel parcel) {
        // Must stay symmetric with writeToParcel, which writes toContentValues(false) as a single
        // ContentValues.
        final ContentValues values = ContentValues.CREATOR.createFromParcel(parcel);

        setFromContentValues(values);
    }

    /**
     * Find an existing {@link GlobalAccountAttributeValue} by name.
     *
     * @param context Context to use to query the database
     * @param name    of the attribute to find
     * @return the first found {@link GlobalAccountAttributeValue} for an attribute with the supplied name
     */
    public static GlobalAccountAttributeValue findByName(final Context context, final String name) {
        GlobalAccountAttributeValue retVal = null;
        final String whereClause = "name=?";

        final ContentResolver resolver = context.getContentResolver();
        final Cursor cursor = resolver.query(AccountContract.GlobalAttribute.CONTENT_URI, AccountContract.GlobalAttribute.PROJECTION, whereClause,
                new String[]{name}, null);

        if (cursor != null) {
            try {
                // Only the first matching row is used; the result is null when no row matches.
                if (cursor.moveToFirst()) {
                    retVal = new GlobalAccountAttributeValue(cursor);
                }
            } finally {
                cursor.close();
            }
        } else {
            // A null cursor is logged and the method returns null.
            Logger.error(LogConfig.logTag, "%s - null database cursor", Logger.getCallerInfo());
        }
        return retVal;
    }
 
    /**
     * @return value of this object as a String.
     */

    public String getValueAsString() {
        // Requires value to be set, since new String(null) throws NullPointerException. Decodes
        // with the platform default charset.
        return new String(value);
    }

    /**
     * {@see Parcelable#describeContents}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Set the state of the attribute from a set of {@link ContentValues}.
     *
     * @param values set of {@link ContentValues}
     */
    public void setFromContentValues(final ContentValues values) {
        // "_id" and "value" are only overwritten when present, so a partial set keeps the earlier
        // values. "name" is always overwritten and becomes null when absent.
        if (values.containsKey("_id")) {
            this.rowId = values.getAsLong("_id");
        }
        this.name = values.getAsString("name");
        if (values.containsKey("value")) {
            this.value = values.getAsByteArray("value");
        }
    }

    /**
     * Load the state of the attribute from a {@link android.database.Cursor}.
     *
     * @param cursor database cursor containing attribute information
     */
    public void loadFromCursor(final Cursor cursor) {
        final ContentValues values = new ContentValues();

        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "name");

        // -1 means the projection lacks the column; "value" is then left out and the current value
        // is kept.
        int index = cursor.getColumnIndex("value");
        if (index != -1) {
            values.put("value", cursor.getBlob(index));
        }

        setFromContentValues(values);
    }

    /**
     * Returns the attribute's state in a set of {@link ContentValues}
     *
     * @param excludeId if {@code true} exclude the {@code _id} column
     * @return the {@link ContentValues}
     */
    public ContentValues toContentValues(boolean excludeId) {
        final ContentValues values = new ContentValues();

        if (!excludeId) {
            // Holds -1 if no row id was ever loaded.
            values.put("_id", this.rowId);
        }
        values.put("name", this.name);
        values.put("value", this.value);

        return values;
    }

    /**
     * {@see Parcelable#writeToParcel}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id is always included, so the row id survives a parcel round trip.
        final ContentValues values = toContentValues(false);
        values.writeToParcel(dest, flags);
    }
}
