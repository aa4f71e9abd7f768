/*
 * Holds a user-defined priority rule: matching conditions such as senders, recipients, subject,
 * importance and attachment flags, plus account, folder and visibility settings. It converts
 * between a Cursor, ContentValues and a Parcel. Every input path ends in fromContentValues and
 * every output path starts at toContentValues. The sender and recipient arrays are stored as
 * single semicolon-joined strings, and an empty or missing list is written as an empty string that
 * reads back as null.
 */
package com.garrobex.analytics.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Encapsulates priority rule values.
 *
 */
public class UserCreatedRuleValue implements Parcelable {

    /**
     * Stays -1 until a stored row id is loaded; folderId uses the same -1 default.
     */
    public long rowId = -1;
    public String name;
    public long accountId;
    public String accountName;
    public boolean enabled = true;
    public boolean visible;
    public boolean isLevel1;
    /**
     * Null when no senders are set; an empty array is written the same way as null and reads back
     * as null.
     */
    public String[] senders;
    public String[] recipients;
    public String subject;
    public long importance;
    public boolean sentDirectlyToMe;
    public boolean ccToMe;
    public boolean enterprise;
    public long folderId = -1;
    public boolean sentOnlyToMe;
    public boolean hasAttachment;
    public boolean treatAsPriority = true;

    public UserCreatedRuleValue() {}

    /**
     * Joins with ";" and no escaping, so an entry that itself contains ";" splits into two entries
     * when read back.
     */
    private static String joinList(String[] list) {
        return TextUtils.join(";", list);
    }

    /**
     * Blank input such as "" or "  " gives null; otherwise the untrimmed value is split on ";". So
     * "a@x;b@y" gives two entries, and a trailing ";" adds no empty entry. value must be non-null.
     */
    private static String[] splitList(String value) {
        return !value.trim().isEmpty() ? value.split(";") : null;
    }

    public void fromContentValues(ContentValues values) {
        if (values.containsKey("_id")) {
            rowId = values.getAsLong("_id");
        }
        // name, account_id and account_name are read without a presence check. account_id is
        // unboxed into a long, so the map must contain it with a non-null value.
        name = values.getAsString("name");
        accountId = values.getAsLong("account_id");
        accountName = values.getAsString("account_name");
        // The remaining fields change only when their key is present, so initializer defaults such
        // as enabled and treatAsPriority being true survive a partial map.
        if (values.containsKey("enabled")) {
            enabled = values.getAsBoolean("enabled");
        }
        if (values.containsKey("visible")) {
            visible = values.getAsBoolean("visible");
        }
        if (values.containsKey("is_level_1")) {
            isLevel1 = values.getAsBoolean("is_level_1");
        }
        if (values.containsKey("sender")) {
            senders = splitList(values.getAsString("sender"));
        }
        if (values.containsKey("recipient")) {
            recipients = splitList(values.getAsString("recipient"));
        }
        if (values.containsKey("subject")) {
            subject = values.getAsString("subject");
        }
        // The cursor path supplies importance as an int, and getAsLong widens it to long.
        if (values.containsKey("importance")) {
            importance = values.getAsLong("importance");
        }
        if (values.containsKey("sent_directly_to_me")) {
            sentDirectlyToMe = values.getAsBoolean("sent_directly_to_me");
        }
        if (values.containsKey("cc_to_me")) {
            ccToMe = values.getAsBoolean("cc_to_me");
        }
        if (values.containsKey("enterprise")) {
            enterprise = values.getAsBoolean("enterprise");
        }
        if (values.containsKey("folder_id")) {
            folderId = values.getAsLong("folder_id");
        }
        if (values.containsKey("sent_only_to_me")) {
            sentOnlyToMe = values.getAsBoolean("sent_only_to_me");
        }
        if (values.containsKey("has_attachment")) {
            hasAttachment = values.getAsBoolean("has_attachment");
        }
        if (values.containsKey("treat_as_priority")) {
            treatAsPriority = values.getAsBoolean("treat_as_priority");
        }
    }

    public void fromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        // Columns missing from the cursor are skipped, but the cursor must include account_id
        // because fromContentValues requires it.
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "name");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "account_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "account_name");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "enabled");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "visible");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "is_level_1");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "sender");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "recipient");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "subject");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "importance");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "sent_directly_to_me");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "cc_to_me");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "enterprise");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "folder_id");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "sent_only_to_me");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "has_attachment");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "treat_as_priority");

        fromContentValues(values);
    }

    public ContentValues toContentValues(boolean omitId) {
        ContentValues values = new ContentValues();
        if (!omitId) {
            values.put("_id", rowId);
        }
        values.put("name", name);
        values.put("account_id", accountId);
        values.put("account_name", accountName);
        values.put("enabled", enabled);
        values.put("visible", visible);
        values.put("is_level_1", isLevel1);
        // Null and empty arrays both become "", which splitList turns back into null; e.g.
        // {"a","b"} is stored as "a;b".
        values.put("sender", senders != null && senders.length > 0 ? joinList(senders) : "");
        values.put("recipient", recipients != null && recipients.length > 0 ? joinList(recipients) : "");
        // A null subject is written as "", so after a round trip subject is "" rather than null.
        values.put("subject", subject != null ? subject : "");
        values.put("importance", importance);
        values.put("sent_directly_to_me", sentDirectlyToMe);
        values.put("cc_to_me", ccToMe);
        values.put("enterprise", enterprise);
        values.put("folder_id", folderId);
        values.put("sent_only_to_me", sentOnlyToMe);
        values.put("has_attachment", hasAttachment);
        values.put("treat_as_priority", treatAsPriority);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        toContentValues(false).writeToParcel(dest, flags);
    }

    public static final Creator<UserCreatedRuleValue> CREATOR = new Creator<UserCreatedRuleValue>() {
        @Override
        public UserCreatedRuleValue createFromParcel(Parcel source) {
            return new UserCreatedRuleValue(source);
        }

        @Override
        public UserCreatedRuleValue[] newArray(int size) {
            return new UserCreatedRuleValue[size];
        }
    };

    public UserCreatedRuleValue(Cursor cursor) {
        fromCursor(cursor);
    }

    public UserCreatedRuleValue(Parcel in) {
        // Reads the map that writeToParcel wrote with omitId false, so rowId is restored too.
        fromContentValues(ContentValues.CREATOR.createFromParcel(in));
    }
}
