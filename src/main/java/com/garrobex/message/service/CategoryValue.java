package com.garrobex.message.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.util.Date;
import java.util.Objects;

/**
 * Class that represents a row from the category table.
 */
public class CategoryValue implements Parcelable{
    /**
     * Stays -1 unless an "_id" value has been applied or read from a parcel.
     */
    @Since(1.0)
    @SerializedName("mId")
    private long id = -1L;

    @Since(1.0)
    @SerializedName("mAccountId")
    private long accountId;

    @Since(1.0)
    @SerializedName("mName")
    private String name;

    /**
     * Stored and parcelled by enum constant name, not by its argb value.
     */
    @Since(1.0)
    @SerializedName("mColor")
    private CategoryColor color;

    @Since(1.0)
    @SerializedName("mLastSessionUsed")
    private int lastSessionUsed;

    @Since(1.0)
    @SerializedName("mLastTimeUsed")
    private Date lastTimeUsed;

    @Since(1.0)
    @SerializedName("mLastTimeUsedCalendar")
    private Date lastTimeUsedCalendar;

    @Since(1.0)
    @SerializedName("mLastTimeUsedContacts")
    private Date lastTimeUsedContacts;

    @Since(1.0)
    @SerializedName("mLastTimeUsedJournal")
    private Date lastTimeUsedJournal;

    @Since(1.0)
    @SerializedName("mLastTimeUsedMail")
    private Date lastTimeUsedMail;

    @Since(1.0)
    @SerializedName("mLastTimeUsedNotes")
    private Date lastTimeUsedNotes;

    @Since(1.0)
    @SerializedName("mLastTimeUsedTasks")
    private Date lastTimeUsedTasks;

    @Since(1.0)
    @SerializedName("mUsageCount")
    private int usageCount;

    @Since(1.0)
    @SerializedName("mRemoteId")
    private String remoteId;

    @Since(1.0)
    @SerializedName("mSyncData1")
    private String syncData1;

    @Since(1.0)
    @SerializedName("mSyncData2")
    private String syncData2;

    @Since(1.0)
    @SerializedName("mSyncData3")
    private String syncData3;

    @Since(1.0)
    @SerializedName("mSyncData4")
    private String syncData4;

    @Since(1.0)
    @SerializedName("mSyncData5")
    private String syncData5;

    /**
     * Default Constructor.
     */
    public CategoryValue() {
    }

    /**
     * Enum for Category colors associated with their respective decimal ARGB values.
     */
    public enum CategoryColor {
        /**
         * Category red color ARGB.
         */
        RED(-2334099),
        /**
         * Category orange color ARGB.
         */
        ORANGE(-1539491),
        /**
         * Category peach color ARGB.
         */
        PEACH(-12913),
        /**
         * Category yellow color ARGB.
         */
        YELLOW(-135579),
        /**
         * Category green color ARGB.
         */
        GREEN(-11350384),
        /**
         * Category teal color ARGB.
         */
        TEAL(-11021606),
        /**
         * Category olive color ARGB.
         */
        OLIVE(-4794521),
        /**
         * Category blue color ARGB.
         */
        BLUE(-10704411),
        /**
         * Category purple color ARGB.
         */
        PURPLE(-5133589),
        /**
         * Category maroon color ARGB.
         */
        MAROON(-1155145),
        /**
         * Category steel color ARGB.
         */
        STEEL(-3813679),
        /**
         * Category dark steel color ARGB.
         */
        DARK_STEEL(-12281943),
        /**
         * Category gray color ARGB.
         */
        GRAY(-3947077),
        /**
         * Category dark gray color ARGB.
         */
        DARK_GRAY(-6312527),
        /**
         * Category black color ARGB.
         */
        BLACK(-7368817),
        /**
         * Category dark red color ARGB.
         */
        DARK_RED(-5484962),
        /**
         * Category dark orange color ARGB.
         */
        DARK_ORANGE(-2126236),
        /**
         * Category dark peach color ARGB.
         */
        DARK_PEACH(-4419729),
        /**
         * Category dark yellow color ARGB.
         */
        DARK_YELLOW(-2440617),
        /**
         * Category dark green color ARGB.
         */
        DARK_GREEN(-11753908),
        /**
         * Category dark teal color ARGB.
         */
        DARK_TEAL(-11815753),
        /**
         * Category dark olive color ARGB.
         */
        DARK_OLIVE(-8014772),
        /**
         * Category dark blue color ARGB.
         */
        DARK_BLUE(-12486237),
        /**
         * Category dark purple color ARGB.
         */
        DARK_PURPLE(-5928501),
        /**
         * Category dark maroon color ARGB.
         */
        DARK_MAROON(-3977576),
        /**
         * None color.
         */
        NONE(0xFFFFFFFF);

        /** The static ARGB color value. */
        public final int argb;

        CategoryColor(int argb) {
            this.argb = argb;
        }
    }

    /**
     * Gets the Category's {@link CategoryColor} name.
     *
     * @return The {@link CategoryColor} name associated with the Category.
     */
    public CategoryColor getColor() {
        return color;
    }

    /**
     * Gets the Category's {@link CategoryColor} value.
     *
     * @return The {@link CategoryColor} value associated with the Category.
     */
    public int getColorValue() {
        // Throws NullPointerException while no color has been set.
        return color.argb;
    }

    /**
     * Gets the Category's name.
     *
     * @return The name of the Category.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the Category's color.
     * @param color The {@link CategoryColor} to set for this Category.
     */
    public void setColor(CategoryColor color) {
        this.color = color;
    }

    /**
     * Sets the Category's name.
     * @param name The name string to set for this Category.
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        // Only accountId, name, color, remoteId and the five sync fields are compared. id, usage
        // counters and timestamps are ignored. Any of the compared String fields may be null on
        // either side.
        if (!(obj instanceof CategoryValue)) {
            return false;
        } else {
            CategoryValue category = (CategoryValue) obj;
            return (this.accountId == category.accountId)
                    && (Objects.equals(this.name, category.name))
                    && (this.color == category.color)
                    && (Objects.equals(this.remoteId, category.remoteId))
                    && (Objects.equals(this.syncData1, category.syncData1))
                    && (Objects.equals(this.syncData2, category.syncData2))
                    && (Objects.equals(this.syncData3, category.syncData3))
                    && (Objects.equals(this.syncData4, category.syncData4))
                    && (Objects.equals(this.syncData5, category.syncData5));
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(accountId, name, color, remoteId, syncData1, syncData2, syncData3,
                syncData4, syncData5);
    }

    private static void writeDate(Parcel dest, Date date) {
        dest.writeValue(date == null ? null : date.getTime());
    }

    private static Date readDate(Parcel in) {
        Long time = (Long) in.readValue(Long.class.getClassLoader());
        return time == null ? null : new Date(time);
    }

    /**
     * applyValues takes a ContentValues class and sets the fields of the corresponding the
     * object instance with the values that are provided.
     *
     * @param contentValues ContentValues object with the new values for this object
     */
    public void applyValues(ContentValues contentValues) {
        // Every field is guarded by containsKey, so absent keys keep their current values rather
        // than being cleared.
        if (contentValues.containsKey("_id")) {
            id = contentValues.getAsLong("_id");
        }
        if (contentValues.containsKey("account_id")) {
            accountId = contentValues.getAsLong("account_id");
        }
        if (contentValues.containsKey("name")) {
            name = contentValues.getAsString("name");
        }
        if (contentValues.containsKey("color")) {
            // The column holds the constant name, for example "TEAL". An unknown name throws
            // IllegalArgumentException, and a null value throws NullPointerException.
            color = CategoryColor.valueOf(contentValues.getAsString("color"));
        }
        if (contentValues.containsKey("lastSessionUsed")) {
            lastSessionUsed = contentValues.getAsInteger("lastSessionUsed");
        }
        if (contentValues.containsKey("lastTimeUsed")) {
            // Timestamps are epoch milliseconds, wrapped in a new Date.
            lastTimeUsed = new Date(
                    contentValues.getAsLong("lastTimeUsed"));
        }
        if (contentValues.containsKey("lastTimeUsedCalendar")) {
            lastTimeUsedCalendar = new Date(
                    contentValues.getAsLong("lastTimeUsedCalendar"));
        }
        if (contentValues.containsKey("lastTimeUsedContacts")) {
            lastTimeUsedContacts = new Date(
                    contentValues.getAsLong("lastTimeUsedContacts"));
        }
        if (contentValues.containsKey("lastTimeUsedJournal")) {
            lastTimeUsedJournal = new Date(
                    contentValues.getAsLong("lastTimeUsedJournal"));
        }
        if (contentValues.containsKey("lastTimeUsedMail")) {
            lastTimeUsedMail = new Date(
                    contentValues.getAsLong("lastTimeUsedMail"));
        }
        if (contentValues.containsKey("lastTimeUsedNotes")) {
            lastTimeUsedNotes = new Date(
                    contentValues.getAsLong("lastTimeUsedNotes"));
        }
        if (contentValues.containsKey("lastTimeUsedTasks")) {
            lastTimeUsedTasks = new Date(
                    contentValues.getAsLong("lastTimeUsedTasks"));
        }
        if (contentValues.containsKey("usageCount")) {
            usageCount = contentValues.getAsInteger("usageCount");
        }
        if (contentValues.containsKey("remote_id")) {
            remoteId = contentValues.getAsString("remote_id");
        }
        if (contentValues.containsKey("sync1")) {
            syncData1 = contentValues.getAsString("sync1");
        }
        if (contentValues.containsKey("sync2")) {
            syncData2 = contentValues.getAsString("sync2");
        }
        if (contentValues.containsKey("sync3")) {
            syncData3 = contentValues.getAsString("sync3");
        }
        if (contentValues.containsKey("sync4")) {
            syncData4 = contentValues.getAsString("sync4");
        }
        if (contentValues.containsKey("sync5")) {
            syncData5 = contentValues.getAsString("sync5");
        }
    }

    /**
     * Loads the object's member variables from the provided cursor.
     *
     * @param cursor the cursor to load the member variables from.
     */
    public void loadFromCursor(Cursor cursor) {
        ContentValues contentValues = new ContentValues();
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues,
                "_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues,
                "account_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues,
                "name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues,
                "color");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, contentValues,
                "lastSessionUsed");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues,
                "lastTimeUsed");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues,
                "lastTimeUsedCalendar");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues,
                "lastTimeUsedContacts");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues,
                "lastTimeUsedJournal");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues,
                "lastTimeUsedMail");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues,
                "lastTimeUsedNotes");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues,
                "lastTimeUsedTasks");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, contentValues,
                "usageCount");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues,
                "remote_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues,
                "sync1");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues,
                "sync2");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues,
                "sync3");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues,
                "sync4");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues,
                "sync5");
        applyValues(contentValues);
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
        // The write order must match the Parcel constructor field for field. color, the Date
        // fields and the String fields may be null.
        dest.writeLong(this.id);
        dest.writeLong(this.accountId);
        dest.writeString(this.name);
        // Written by name, so reading it back needs the same enum constants on both sides.
        dest.writeString(this.color == null ? null : this.color.name());
        dest.writeInt(this.lastSessionUsed);
        writeDate(dest, this.lastTimeUsed);
        writeDate(dest, this.lastTimeUsedCalendar);
        writeDate(dest, this.lastTimeUsedContacts);
        writeDate(dest, this.lastTimeUsedJournal);
        writeDate(dest, this.lastTimeUsedMail);
        writeDate(dest, this.lastTimeUsedNotes);
        writeDate(dest, this.lastTimeUsedTasks);
        dest.writeInt(this.usageCount);
        dest.writeString(this.remoteId);
        dest.writeString(this.syncData1);
        dest.writeString(this.syncData2);
        dest.writeString(this.syncData3);
        dest.writeString(this.syncData4);
        dest.writeString(this.syncData5);
    }

    /**
     * A separate constructor with the Cursor.
     *
     * @param cursor The cursor to create new CategoryValue from.
     */
    public CategoryValue(Cursor cursor) {
        // A null cursor leaves every field at its default: id -1, numbers 0, references null.
        if (cursor != null) {
            loadFromCursor(cursor);
        }
    }

    /**
     * Instantiates a new CategoryValue with the provided parcel.
     *
     * @param in The Parcel
     */
    protected CategoryValue(Parcel in) {
        // Reads in exactly the order writeToParcel writes.
        this.id = in.readLong();
        this.accountId = in.readLong();
        this.name = in.readString();
        // An unknown constant name throws IllegalArgumentException.
        String colorName = in.readString();
        this.color = colorName == null ? null : CategoryColor.valueOf(colorName);
        this.lastSessionUsed = in.readInt();
        this.lastTimeUsed = readDate(in);
        this.lastTimeUsedCalendar = readDate(in);
        this.lastTimeUsedContacts = readDate(in);
        this.lastTimeUsedJournal = readDate(in);
        this.lastTimeUsedMail = readDate(in);
        this.lastTimeUsedNotes = readDate(in);
        this.lastTimeUsedTasks = readDate(in);
        this.usageCount = in.readInt();
        this.remoteId = in.readString();
        this.syncData1 = in.readString();
        this.syncData2 = in.readString();
        this.syncData3 = in.readString();
        this.syncData4 = in.readString();
        this.syncData5 = in.readString();
    }

    /** Parcelable Creator */
    public static final Parcelable.Creator<CategoryValue> CREATOR
            = new Parcelable.Creator<CategoryValue>() {

        /** {@inheritDoc} */
        @Override
        public CategoryValue createFromParcel(Parcel in) {
            return new CategoryValue(in);
        }

        /** {@inheritDoc} */
        @Override
        public CategoryValue[] newArray(int size) {
            return new CategoryValue[size];
        }
    };
}
