/*
 * Holds one notification setting row, tied to a rule by ruleId, and converts it between a database
 * Cursor, ContentValues and a Parcel. Every input path funnels into fromContentValues. fromCursor
 * copies whichever columns exist into a map first, and the Parcel constructor reads the map that
 * writeToParcel wrote. fromContentValues overwrites only the keys it finds, so the field
 * initializers act as defaults for anything the source lacks.
 */
package com.garrobex.analytics.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Encapsulates notification values.
 *
 */
public class NotificationValue implements Parcelable {

    /**
     * Stays -1 until a stored row id is loaded through the _id key.
     */
    public long rowId = -1;
    public long ruleId;
    public String name;
    public boolean enabled = true;
    /**
     * Default sound kept when no notification_uri is supplied.
     */
    public String notificationUri = "content://settings/system/notification_sound";
    public int headsUp = 0;
    public int vibrate = 1;
    public int ledColor = 0xffff3333; // Opaque red.
    public boolean isLevelOne = false;
    public boolean intrusive = false;

    public NotificationValue(String name) {
        this.name = name;
    }

    public void fromContentValues(ContentValues values) {
        // Each field changes only when its key is present, so a partial map keeps the remaining
        // defaults or earlier values.
        if (values.containsKey("_id")) {
            rowId = values.getAsLong("_id");
        }
        if (values.containsKey("rule_id")) {
            ruleId = values.getAsLong("rule_id");
        }
        if (values.containsKey("name")) {
            name = values.getAsString("name");
        }
        if (values.containsKey("enabled")) {
            // The cursor path stores booleans as integers; getAsBoolean reads a number as true
            // when it is non-zero, e.g. 1 gives true and 0 gives false.
            enabled = values.getAsBoolean("enabled");
        }
        if (values.containsKey("notification_uri")) {
            notificationUri = values.getAsString("notification_uri");
        }
        if (values.containsKey("heads_up")) {
            headsUp = values.getAsInteger("heads_up");
        }
        if (values.containsKey("vibrate")) {
            vibrate = values.getAsInteger("vibrate");
        }
        if (values.containsKey("led_color")) {
            ledColor = values.getAsInteger("led_color");
        }
        if (values.containsKey("is_level_one")) {
            isLevelOne = values.getAsBoolean("is_level_one");
        }
        if (values.containsKey("intrusive")) {
            intrusive = values.getAsBoolean("intrusive");
        }
    }

    public void fromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        // The IfPresent helpers skip columns the cursor lacks, so a projection with only _id and
        // name leaves every other field at its default.
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values,
                "_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values,
                "rule_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "name");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "enabled");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values,
                "notification_uri");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "heads_up");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "vibrate");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "led_color");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values,
                "is_level_one");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values,
                "intrusive");

        fromContentValues(values);
    }

    public ContentValues toContentValues(boolean omitId) {
        ContentValues values = new ContentValues();
        // Passing true drops _id from the map; writeToParcel passes false so the row id survives
        // the parcel round trip.
        if (!omitId) {
            values.put("_id", rowId);
        }
        values.put("rule_id", ruleId);
        values.put("name", name);
        values.put("enabled", enabled);
        values.put("notification_uri", notificationUri);
        values.put("heads_up", headsUp);
        values.put("vibrate", vibrate);
        values.put("led_color", ledColor);
        values.put("is_level_one", isLevelOne);
        values.put("intrusive", intrusive);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes every key, so the reader restores all fields rather than falling back to
        // defaults.
        toContentValues(false).writeToParcel(dest, flags);
    }

    public static final Creator<NotificationValue> CREATOR = new Creator<NotificationValue>() {
        @Override
        public NotificationValue createFromParcel(Parcel source) {
            return new NotificationValue(source);
        }

        @Override
        public NotificationValue[] newArray(int size) {
            return new NotificationValue[size];
        }
    };

    public NotificationValue(Cursor cursor) {
        // Fields start at their initializers and name at null before the cursor columns are
        // applied.
        fromCursor(cursor);
    }

    public NotificationValue(Parcel in) {
        // Starts from the initializer defaults with name null, then applies the parceled map,
        // which holds every key.
        fromContentValues(ContentValues.CREATOR.createFromParcel(in));
    }
}
