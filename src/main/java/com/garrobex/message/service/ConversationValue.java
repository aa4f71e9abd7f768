/*
 * Holds one conversation row as public fields and moves it between a provider Cursor,
 * ContentValues and a Parcel. All inbound paths end in readContentValues: readCursor first copies
 * the columns the cursor has into ContentValues, and the Parcel constructor reads back the
 * ContentValues that writeToParcel produced with toContentValues(false). loadByEntityUri queries
 * the conversation provider for one row and then resolves its category names. The comma-separated
 * category names are persisted; the resolved CategoryValue objects are not.
 */
package com.garrobex.message.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.data.CategoryQueries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.device.LogConfig;

import app.log.DeviceUtils;
import app.log.Logger;

import provider.AttachmentContract2;

/**
 * {@link Parcelable} presentation of a row in the conversation table.
 */
public class ConversationValue implements Parcelable {
    /**
     * Starts at -1. toContentValues writes it as _id unless skipId is true, and writeToParcel
     * always includes it.
     */
    public long rowId = -1;
    public long accountId = -1;
    public long state = 0;
    public String accountName;
    public String serverId;
    /**
     * Null when entity_uri is null or empty. toContentValues then omits the key rather than
     * writing null.
     */
    public Uri entityUri;
    public String mimeType;
    public String subject;
    public String participants;
    public String summary;
    /**
     * Follows the same null rule as entityUri, for last_message_entity_uri.
     */
    public Uri lastMessageUri;
    /**
     * Stays -1 when the source has no last_message_id key, because readContentValues reads that
     * key only when it is present.
     */
    public long lastMessageId = -1;
    public long lastMessageTimestamp = 0;
    public long lastMessageState = 0;
    public long lastInboundMessageState = 0;
    public long unreadCount = 0;
    public long draftCount = 0;
    public long sentCount = 0;
    public long errorCount = 0;
    public long filedCount = 0;
    public long inboundCount = 0;
    public long flaggedCount = 0;
    public long highImportanceCount = 0;
    public long lowImportanceCount = 0;
    public long meetingInviteCount = 0;
    public long totalMessageCount = 0;
    public long totalAttachmentCount = 0;
    public String systemExtrasText;
    public String reservedText = null;
    /**
     * Overwritten only when priority_state is present; otherwise it keeps its previous value,
     * which is 0 for a new object.
     */
    public long priorityState;
    /**
     * Category names as stored in the comma-separated categories column; this is the list that
     * toContentValues writes back.
     */
    public List<String> categories = new ArrayList<String>();
    /**
     * Resolved by loadCategories or supplied through setCategories. toContentValues never writes
     * it, so after unparcelling it is the empty list from this initializer.
     */
    public List<CategoryValue> categoryValues = new ArrayList<CategoryValue>();

    public ConversationValue() { }

    /**
     * Reads the cursor's current row, so the caller positions the cursor first, as loadByEntityUri
     * does with moveToFirst.
     */
    public ConversationValue(Cursor c) { readCursor(c); }

    /**
     * Expects the ContentValues that writeToParcel wrote. Only category names come back, not the
     * resolved categoryValues.
     */
    public ConversationValue(Parcel in) {
        readContentValues(ContentValues.CREATOR.createFromParcel(in));
    }

    /**
     * Returns the first row whose entity_uri equals the argument, or null when nothing matches or
     * the query gives no cursor. The extended projection is used only when DeviceUtils reports the
     * extended schema. readCursor copies only the columns present, and only last_message_id,
     * priority_state and categories may be absent without breaking readContentValues.
     */
    public static ConversationValue loadByEntityUri(Context context, String entityUri) {
        final String where = "entity_uri=?";
        final String selectionArgs[] = { entityUri };
        final String[] projection = DeviceUtils.isExtendedSchemaAvailable(context)
            ? AttachmentContract2.ConversationContract.EXTENDED_PROJECTION
            : AttachmentContract2.ConversationContract.DEFAULT_PROJECTION;
        final Cursor cursor = context.getContentResolver().query(
            AttachmentContract2.ConversationContract.CONTENT_URI, projection, where, selectionArgs, null);

        ConversationValue conversationValue = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    conversationValue = new ConversationValue(cursor);
                    // Must come after the cursor read, because it resolves the just-read category
                    // names against the just-read accountId.
                    conversationValue.loadCategories(context);
                }
            } finally {
                // Closed in finally, so the cursor is released even when reading or category
                // resolution throws.
                cursor.close();
            }
        } else {
            Logger.error(LogConfig.logTag, "%s - null database cursor", Logger.getCallerInfo());
        }

        return conversationValue;
    }

    /**
     * Resolves the category names of this conversation into category values for its account.
     */
    private void loadCategories(Context context) {
        // Replaces categoryValues wholesale and leaves the names list unchanged.
        categoryValues = CategoryQueries.queryByNames(context, categories, accountId);
    }

    /**
     * A null mimeType yields false, since TextUtils.equals treats null as equal only to null. Only
     * these two exact types count.
     */
    public boolean isRfc822Message() {
        return (TextUtils.equals("message/rfc822", mimeType) ||
                TextUtils.equals("application/msg", mimeType));
    }

    /**
     * Replaces only the resolved objects. The categories names, which toContentValues persists,
     * are not updated, so the two lists can diverge.
     */
    public void setCategories(List<CategoryValue> categoryValues) {
        this.categoryValues = categoryValues;
    }

    /**
     * Every key except last_message_id, priority_state and categories is read unconditionally, and
     * the long ones are unboxed from getAsLong. Those keys must therefore be present and non-null,
     * or a NullPointerException is thrown. String fields become null when their key is absent.
     */
    public void readContentValues(ContentValues values) {
        rowId = values.getAsLong("_id");
        String id = values.getAsString("entity_uri");
        // An empty or missing value yields null rather than a parsed empty Uri.
        entityUri = !TextUtils.isEmpty(id) ? Uri.parse(id) : null;
        mimeType = values.getAsString("mime_type");
        serverId = values.getAsString("server_id");
        accountId = values.getAsLong("account_id");
        accountName = values.getAsString("name");
        subject = values.getAsString("subject");
        state = values.getAsLong("state");
        participants = values.getAsString("participants");
        summary = values.getAsString("summary");
        String messageUri = values.getAsString("last_message_entity_uri");
        lastMessageUri = !TextUtils.isEmpty(messageUri) ? Uri.parse(messageUri) : null;
        if (values.containsKey("last_message_id")) {
            lastMessageId = values.getAsLong("last_message_id");
        }
        lastMessageTimestamp = values.getAsLong("last_message_timestamp");
        lastMessageState = values.getAsLong("last_message_state");
        lastInboundMessageState = values.getAsLong("last_inbound_message_state");
        unreadCount = values.getAsLong("unread_count");
        draftCount = values.getAsLong("draft_count");
        sentCount = values.getAsLong("sent_count");
        errorCount = values.getAsLong("error_count");
        filedCount = values.getAsLong("filed_count");
        inboundCount = values.getAsLong("inbound_count");
        flaggedCount = values.getAsLong("flagged_count");
        highImportanceCount = values.getAsLong("high_importance_count");
        lowImportanceCount = values.getAsLong("low_importance_count");
        meetingInviteCount = values.getAsLong("meeting_invite_count");
        totalMessageCount = values.getAsLong("total_message_count");
        totalAttachmentCount = values.getAsLong("total_attachment_count");
        systemExtrasText = values.getAsString("system_extras_text");
        if (values.containsKey("priority_state")) {
            priorityState = values.getAsLong("priority_state");
        }

        // When the key is absent, the current list is kept. Example: "work,home" becomes [work,
        // home], and null or empty becomes a new empty list. Arrays.asList returns a fixed-size
        // list, so after a non-empty read nothing can be added to or removed from it. A name
        // containing a comma is split into two names.
        if (values.containsKey("categories")) {
            String catString = values.getAsString("categories");
            categories = TextUtils.isEmpty(catString) ? new ArrayList<String>()
                    : Arrays.asList(catString.split(","));
        }
    }

    /**
     * Copies each listed column into ContentValues only if the cursor has it, using a long or
     * string conversion per column. It then delegates to readContentValues, so cursor input and
     * parcel input share one parsing path.
     */
    public void readCursor(Cursor c) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorLongToContentValuesIfPresent(
            c, values, "_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(
            c, values, "entity_uri");
        DatabaseUtils.cursorStringToContentValuesIfPresent(
            c, values, "mime_type");
        DatabaseUtils.cursorStringToContentValuesIfPresent(
            c, values, "server_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(
            c, values, "account_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(
            c, values, "name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(
            c, values, "subject");
        DatabaseUtils.cursorLongToContentValuesIfPresent(
            c, values, "state");
        DatabaseUtils.cursorStringToContentValuesIfPresent(
            c, values, "participants");
        DatabaseUtils.cursorStringToContentValuesIfPresent(
            c, values, "summary");
        DatabaseUtils.cursorLongToContentValuesIfPresent(
            c, values, "last_message_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(
            c, values, "last_message_entity_uri");
        DatabaseUtils.cursorLongToContentValuesIfPresent(
            c, values, "last_message_timestamp");
        DatabaseUtils.cursorLongToContentValuesIfPresent(
            c, values, "last_message_state");
        DatabaseUtils.cursorLongToContentValuesIfPresent(
            c, values, "last_inbound_message_state");
        DatabaseUtils.cursorLongToContentValuesIfPresent(
            c, values, "unread_count");
        DatabaseUtils.cursorLongToContentValuesIfPresent(
            c, values, "draft_count");
        DatabaseUtils.cursorLongToContentValuesIfPresent(
            c, values, "sent_count");
        DatabaseUtils.cursorLongToContentValuesIfPresent(
            c, values, "error_count");
        DatabaseUtils.cursorLongToContentValuesIfPresent(
            c, values, "filed_count");
        DatabaseUtils.cursorLongToContentValuesIfPresent(
            c, values, "inbound_count");
        DatabaseUtils.cursorLongToContentValuesIfPresent(
            c, values, "flagged_count");
        DatabaseUtils.cursorLongToContentValuesIfPresent(
            c, values, "high_importance_count");
        DatabaseUtils.cursorLongToContentValuesIfPresent(
            c, values, "low_importance_count");
        DatabaseUtils.cursorLongToContentValuesIfPresent(
            c, values, "meeting_invite_count");
        DatabaseUtils.cursorLongToContentValuesIfPresent(
            c, values, "total_message_count");
        DatabaseUtils.cursorLongToContentValuesIfPresent(
            c, values, "total_attachment_count");
        DatabaseUtils.cursorStringToContentValuesIfPresent(
            c, values, "system_extras_text");
        DatabaseUtils.cursorLongToContentValuesIfPresent(
            c, values, "priority_state");
        DatabaseUtils.cursorStringToContentValuesIfPresent(
            c, values, "categories");

        readContentValues(values);
    }

    /**
     * With skipId set to true, the map carries no _id. The two URIs are added only when they are
     * non-null; every other field is written even when it is null. categoryValues and reservedText
     * are not included.
     */
    public ContentValues toContentValues(boolean skipId) {
        final ContentValues values = new ContentValues();

        if (!skipId) {
            values.put("_id", rowId);
        }
        if (entityUri != null) {
            values.put("entity_uri", entityUri.toString());
        }
        if (lastMessageUri != null) {
            values.put("last_message_entity_uri", lastMessageUri.toString());
        }
        values.put("mime_type", mimeType);
        values.put("server_id", serverId);
        values.put("account_id", accountId);
        values.put("name", accountName);
        values.put("subject", subject);
        values.put("state", state);
        values.put("participants", participants);
        values.put("summary", summary);
        values.put("last_message_id", lastMessageId);
        values.put("last_message_timestamp", lastMessageTimestamp);
        values.put("last_message_state", lastMessageState);
        values.put("last_inbound_message_state", lastInboundMessageState);
        values.put("unread_count", unreadCount);
        values.put("draft_count", draftCount);
        values.put("sent_count", sentCount);
        values.put("error_count", errorCount);
        values.put("filed_count", filedCount);
        values.put("sent_count", sentCount);
        values.put("inbound_count", inboundCount);
        values.put("flagged_count", flaggedCount);
        values.put("high_importance_count", highImportanceCount);
        values.put("low_importance_count", lowImportanceCount);
        values.put("meeting_invite_count", meetingInviteCount);
        values.put("total_message_count", totalMessageCount);
        values.put("total_attachment_count", totalAttachmentCount);
        values.put("system_extras_text", systemExtrasText);
        values.put("priority_state", priorityState);
        // An empty list joins to an empty string, which readContentValues turns back into an empty
        // list. Names [a, b] are written as "a,b".
        values.put("categories", TextUtils.join(",", categories));

        return values;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public String toString() {
        // Example: serverId "s1", rowId 5 and accountId 2 give "[s1 5,2]". The char '[' followed
        // by a String concatenates as text.
        return '[' + serverId + ' ' + rowId + ',' + accountId + ']';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the full map including _id. The Parcel constructor reads exactly one
        // ContentValues back, so anything written before or after it would also have to be read
        // there.
        toContentValues(false).writeToParcel(dest, flags);
    }

    public static final Creator<ConversationValue> CREATOR = new Creator<ConversationValue>() {

        @Override
        public ConversationValue createFromParcel(Parcel source) {
            return new ConversationValue(source);
        }

        @Override
        public ConversationValue[] newArray(int size) {
            return new ConversationValue[size];
        }
    };
}
