/*
 * Holds one message row from the message content provider together with its in-memory bodies,
 * contacts and attachments, and converts it between a Cursor, ContentValues and a Parcel. Static
 * loaders query the provider and build values through the Cursor constructor. That constructor
 * sends every column through readCursor into readValues, so ContentValues is the one mapping
 * point, and toContentValues maps back the other way. After loading, the 64-bit state field is
 * changed through updateState, which also accumulates pending set and clear masks.
 * buildStateValues and updateStateFlags apply related flag rules to provider rows directly.
 * Attachment edits recount non-inline attachments and keep state bit 0x10000 and pendingValues in
 * step.
 */
package com.garrobex.message.service;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.attachment.AttachmentValue;
import app.data.CategoryQueries;
import app.data.UriBuilders;
import app.device.LogConfig;
import app.log.DeviceUtils;
import app.log.FeatureFlags;
import app.log.Logger;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import provider.AttachmentContract2;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Message data with its bodies, contacts and attachments.
 *
 * @see MessageBodyValue
 * @see MessageAttachmentValue
 * @see MessageContactValue
 */
public class MessageValue implements Parcelable {

    /**
     * Rebuilds a value through the Parcel constructor, which must read in the exact order
     * writeToParcel writes.
     */
    public static final Creator<MessageValue> CREATOR = new Creator<MessageValue>() {
        public MessageValue createFromParcel(Parcel in) {
            return new MessageValue(in);
        }

        public MessageValue[] newArray(int size) {
            return new MessageValue[size];
        }
    };

    private static final String TAG_MSGVALUE = "MessageValue";

    /**
     * State flag names by bit index, built lazily by stateToString
     */
    private static volatile String[] stateNames;

    /**
     * Profile serial number, set only when a read that has a context finds a profile for the
     * cursor; -1 otherwise. toContentValues does not write it.
     */
    public long profileId = -1L;

    /**
     * message ID
     */
    public long id = -1L;

    /**
     * account ID of the message
     */
    public long accountId;

    /**
     * Folder ID of the message
     */
    public Long folderId;

    /**
     * Id of the message this one replies to or forwards.
     */
    public String originalId;

    /**
     * Entity URI of the original message
     */
    public Uri entityUri;

    /**
     * Entity URI of the conversation that the message belongs to
     */
    public Uri conversationEntityUri;

    /**
     * Conversation server ID
     */
    public String conversationServerId;

    /**
     * Conversation mime type
     */
    public String conversationMimeType;

    /**
     * Message mime type
     */
    public String mimeType;

    /**
     * Message timestamp
     */
    public long timestamp;

    /**
     * Creation timestamp
     */
    public long creationTimestamp;

    /**
     * Reply state timestamp
     */
    public long replyStateTimestamp;

    /**
     * Message subject
     */
    public String subject = "";

    /**
     * Sender name
     */
    public String sender;

    /**
     * Sender email address
     */
    public String senderAddress;

    /**
     * Message flags (state)
     */
    private long mState;

    /**
     * body preview string
     */
    public String bodyPreview;

    /**
     * Remote server ID
     */
    public String remoteId;

    /**
     * Message "local changes" flag
     */
    public boolean dirty;

    /**
     * Deleted flag
     */
    public boolean deleted;

    /**
     * Sync column value
     */
    public String sync1Value;

    /**
     * Sync column value
     */
    public String sync2Value;

    /**
     * Sync column value
     */
    public String sync3Value;

    /**
     * Sync column value
     */
    public String sync4Value;

    /**
     * Sync column value
     */
    public String sync5Value;

    /**
     * Meeting info string
     */
    public String meetingInfo;

    /**
     * Message's class
     */
    public Integer messageClass;

    /**
     * Message MIME URI
     */
    public String messageMimeUri;

    /**
     * Read from the download_images column when present; toContentValues does not write it, so
     * only writeToParcel carries it, as 1 or 0.
     */
    public boolean downloadImages;

    /**
     * Bodies added through addBody get this message's current id stamped on them, which is -1
     * before the message has an id.
     */
    private List<MessageBodyValue> bodies = new ArrayList<MessageBodyValue>();

    private List<MessageContactValue> contacts = new ArrayList<MessageContactValue>();

    /**
     * Joined with commas into one column by toContentValues and split back by readMessageFields;
     * after reading a non-empty value it is a fixed-size Arrays.asList view.
     */
    private List<String> categories = new ArrayList<String>();

    /**
     * Nullable so toContentValues can leave the priority_state column out when it was never set.
     */
    public Long priorityState;


    /**
     * These are special values just to allow intermediate communications between objects.
     * They are NOT written to or read from the database.
     * Notice they are tagged with the "transient" keyword
     */
    public transient String transientString1;
    public transient String transientString2;

    /**
     * Category rows matching the names in categories, filled by loadCategories and empty until
     * that is called.
     */
    private List<CategoryValue> categoryValues = new ArrayList<CategoryValue>();

    /**
     * All attachments, inline ones included; attachmentCount counts only the non-inline ones.
     */
    protected List<MessageAttachmentValue> attachments = new ArrayList<MessageAttachmentValue>();

    /**
     * Non-inline attachment count, or -1 while it was neither loaded from attachment_count nor
     * recomputed; ensureAttachmentList and putAttachmentCount treat -1 specially.
     */
    protected int attachmentCount = -1;

    /**
     * Null for values made by the default or Parcel constructor; for cursor-loaded values it
     * collects the column changes made by the setters and updateAttachmentCount after loading.
     */
    private ContentValues pendingValues;

    /**
     * Bits set by updateState since this object was created, minus any bit cleared later;
     * pendingStateClear is the mirror image.
     */
    private long pendingStateSet;
    private long pendingStateClear;

    /**
     * Loads Message from provider by ID.
     *
     * @param context The application context.
     * @param id      The value's ID in the provider.
     * @param isSyncAdapter whether to query as sync adapter
     * @return MessageValue
     */
    public static MessageValue getMessageById(Context context, long id, boolean isSyncAdapter) {
        Uri messageUri;
        String[] projection;
        // Sync-adapter reads add the sync flag to the item URI and use the sync projections; the
        // extended variant of either projection is chosen when the device supports it.
        if (isSyncAdapter) {
            messageUri = UriBuilders.withIdAndSyncAdapterFlag(AttachmentContract2.MessageUris.CONTENT_URI, id, true);
            if (DeviceUtils.isExtendedProjectionSupported(context)) {
                projection = AttachmentContract2.MessageUris.EXTENDED_SYNC_PROJECTION;
            } else {
                projection = AttachmentContract2.MessageUris.SYNC_PROJECTION;
            }
        } else {
            messageUri = ContentUris.withAppendedId(AttachmentContract2.MessageUris.CONTENT_URI, id);
            if (DeviceUtils.isExtendedProjectionSupported(context)) {
                projection = AttachmentContract2.MessageUris.EXTENDED_PROJECTION;
            } else {
                projection = AttachmentContract2.MessageUris.PROJECTION;
            }
        }

        // Only the first row is used; a query with no rows yields null, and a null cursor is
        // logged and also yields null.
        Cursor cursor = context.getContentResolver().query(messageUri, projection, null, null, null);
        MessageValue value = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    value = new MessageValue(context, cursor);
                }
            } finally {
                // Closing in finally releases the cursor even if the MessageValue constructor
                // throws.
                cursor.close();
            }
        } else {
            Logger.error(LogConfig.logTag, "%s - null database cursor", Logger.getCallerInfo());
        }

        return value;
    }

    /**
     * Get message by entity URI. URIs of the message provider itself are looked up by ID.
     *
     * Synchronous function!
     *
     * @param context Application context
     * @param uri Entity URI
     * @param isSyncAdapter whether to query as sync adapter
     * @return message value
     */
    public static MessageValue getMessage(Context context, Uri uri, boolean isSyncAdapter) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (uri == null) {
            throw new IllegalArgumentException("entityUri is null");
        }

        // URIs under the provider's own authority carry the row ID as their last segment, so they
        // skip the lookup; any other URI is matched as a string against the stored entity_uri
        // column.
        if(uri.getAuthority().equals(AttachmentContract2.AUTHORITY)) {
            return getMessageById(context, ContentUris.parseId(uri), isSyncAdapter);
        }

        MessageValue value = null;
        // Unlike getMessageById, the sync flag here only changes the URI; the projection is never
        // a sync one.
        Uri msgUri = UriBuilders.withSyncAdapterFlag(AttachmentContract2.MessageUris.CONTENT_URI, isSyncAdapter);

        String selection = "entity_uri=?";
        String[] selectionArgs = new String[] {uri.toString()};
        String[] projection;

        if (DeviceUtils.isExtendedProjectionSupported(context)) {
            projection = AttachmentContract2.MessageUris.EXTENDED_PROJECTION;
        } else {
            projection = AttachmentContract2.MessageUris.PROJECTION;
        }
        // If several rows match, only the first row the cursor returns is used.
        Cursor cursor = context.getContentResolver().query(msgUri, projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    value = new MessageValue(context, cursor);
                }
            } finally {
                cursor.close();
            }
        } else {
            Logger.error(LogConfig.logTag, "%s - null database cursor", Logger.getCallerInfo());
        }

        return value;
    }

    /**
     * Loads all messages of a conversation, including their categories.
     *
     * @param context Application context
     * @param profile profile to query in
     * @param conversationId conversation ID
     * @return messages of the conversation
     */
    public static ArrayList<MessageValue> getMessagesByConversationId(Context context, ProfileValue profile, long conversationId) {
        if (context == null) {
            throw new IllegalArgumentException("context argument cannot be null");
        }
        if (conversationId < 0L) {
            throw new IllegalArgumentException("conversationId argument cannot be negative");
        }
        ArrayList<MessageValue> messages = new ArrayList<MessageValue>(0);
        String[] selectionArgs = new String[] {String.valueOf(conversationId)};
        String[] projection;
        if (DeviceUtils.isExtendedProjectionSupported(context)) {
            projection = AttachmentContract2.MessageUris.EXTENDED_PROJECTION;
        } else {
            projection = AttachmentContract2.MessageUris.PROJECTION;
        }
        // The query goes through ProfileManager with the given profile rather than through the
        // context's resolver directly.
        Cursor cursor = ProfileManager.query(context, profile, AttachmentContract2.MessageUris.CONTENT_URI, projection,
                "conversation_id=?", selectionArgs, null);
        // A null cursor gives an empty list without logging, unlike the single-message loaders.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        MessageValue message = new MessageValue(context, cursor);
                        // Each message triggers its own category lookup, so a conversation of n
                        // messages makes n lookups after the message query.
                        message.loadCategories(context);
                        messages.add(message);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * Loads all messages of the conversation whose ID ends the given URI.
     *
     * @param context Application context
     * @param profile profile to query in
     * @param conversationUri conversation URI
     * @return messages of the conversation
     */
    public static ArrayList<MessageValue> getMessagesByConversationUri(Context context, ProfileValue profile, Uri conversationUri) {
        // Only a substring check on the string form: the conversation content URI must appear
        // somewhere in it.
        if (!conversationUri.toString().contains(AttachmentContract2.ConversationUris.CONTENT_URI.toString())) {
            throw new IllegalArgumentException("Invalid conversationUri argument: " + conversationUri.toString());
        }
        List<String> pathSegments = conversationUri.getPathSegments();
        if (pathSegments.size() > 0) {
            try {
                // The last path segment is taken as the conversation ID; a URI ending in 42 loads
                // conversation 42, and a non-numeric last segment becomes an
                // IllegalArgumentException.
                return getMessagesByConversationId(context, profile, Long.parseLong(pathSegments.get(pathSegments.size() - 1)));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid conversationUri argument (unable to retrieve conversation id)"
                        + conversationUri.toString());
            }
        }
        // Reached only when the URI has no path segments at all.
        return new ArrayList<MessageValue>(0);
    }

    /**
     * Leaves pendingValues null, so setter calls are not recorded, and leaves attachmentCount at
     * -1.
     */
    public MessageValue() {
    }

    /**
     * Without a context, copyIdColumns cannot look up the profile, so profileId stays -1.
     */
    public MessageValue(Cursor cursor) {
        this(null, cursor);
    }

    public MessageValue(Context context, Cursor cursor) {
        this();
        readCursor(context, cursor);
        // Created after readCursor so that only changes made after loading are collected.
        pendingValues = new ContentValues();
    }

    public MessageValue(Parcel in) {
        // Must read the ContentValues first and then the contacts, bodies and attachments lists,
        // in the order writeToParcel writes them.
        readValues(ContentValues.CREATOR.createFromParcel(in));

        contacts = new ArrayList<MessageContactValue>();
        in.readList(contacts, MessageContactValue.class.getClassLoader());

        bodies = new ArrayList<MessageBodyValue>();
        in.readList(bodies, MessageBodyValue.class.getClassLoader());

        attachments = new ArrayList<MessageAttachmentValue>();
        in.readList(attachments, MessageAttachmentValue.class.getClassLoader());

        // Recomputes the count from the parcelled attachments, replacing the parcelled
        // attachment_count and setting or clearing state bit 0x10000 to match.
        updateAttachmentCount();
    }

    /**
     * Counts non-inline attachments
     * @param attachments list of all attachments including inline
     * @return non-inline count
     */
    public static int countNonInlineAttachments(List<MessageAttachmentValue> attachments) {
        int count = 0;
        for (AttachmentValue attachmentValue : attachments) {
            // An attachment is left out only when it has a mime type, carries flag 2048, and its
            // type starts with image/ or one of the pkcs7 or p7m prefixes. For example, an
            // image/png with flag 2048 is skipped, while the same image without the flag, or an
            // application/pdf with it, is counted.
            if (attachmentValue.mimeType == null || !attachmentValue.hasFlag(2048)
                    || !( attachmentValue.mimeType.startsWith("image/") ||
                    attachmentValue.mimeType.startsWith("application/pkcs7-signature") ||
                    attachmentValue.mimeType.startsWith("application/pkcs7-mime") ||
                    attachmentValue.mimeType.startsWith("application/x-pkcs7-mime") ||
                    attachmentValue.mimeType.startsWith("application/p7m")
                    )) {
                count++;
            }
        }
        return count;
    }

    public void loadCategories(Context context) {
        // Replaces categoryValues with the rows for the current category names and accountId, so
        // it must run after both are loaded.
        categoryValues = CategoryQueries.queryByNames(context, categories, accountId);
    }

    public void addBody(MessageBodyValue body) {
        // Bodies already added keep the id they were stamped with; assigning id later does not
        // touch them.
        body.messageId = id;
        bodies.add(body);
    }

    public void setBody(MessageBodyValue body) {
        // Replaces every existing body with the single given one.
        bodies.clear();
        body.messageId = id;
        addBody(body);
    }

    public void clearBodies(){
        if(bodies != null)
            bodies.clear();
    }

    public void addContact(MessageContactValue contact) {
        this.contacts.add(contact);
    }

    public void clearContacts(){
        this.contacts.clear();
    }

    public void addAttachments(List<MessageAttachmentValue> attachments) {
        // Throws UnsupportedOperationException when attachmentCount is still -1 and id is not -1;
        // in that case call clearAttachments first.
        ensureAttachmentList();
        for (MessageAttachmentValue attach : attachments) {
            this.attachments.add(attach);
        }
        // Recounting also mirrors the count into pendingValues and sets or clears state bit
        // 0x10000.
        updateAttachmentCount();
    }

    public void addContacts(List<MessageContactValue> contacts) {
        this.contacts.addAll(contacts);
    }

    public void clearAttachments() {
        if (attachments != null) {
            attachments.clear();
        }
        // Recounting an empty list gives 0 and clears state bit 0x10000, which also lifts the -1
        // count that would block addAttachments.
        updateAttachmentCount();
    }

    public void reloadAttachments(Context ctx) {
        if (attachments != null) {
            attachments.clear();
        } else {
            attachments = new ArrayList<MessageAttachmentValue>();
        }
        // Setting 0 here lets addAttachments pass ensureAttachmentList even when id is not -1.
        attachmentCount = 0;
        // hasId is true while id is -1, so attachments are loaded from the provider only once the
        // message has an id.
        if(!hasId()){
            addAttachments(loadAttachments(ctx));
        }
        // Runs even when nothing was loaded, so the count and state bit 0x10000 then end at zero.
        updateAttachmentCount();
    }

    public void reloadBody(Context ctx) {
        bodies.clear();
        // Only one body is loaded; if none exists for the id, the body list stays empty.
        MessageBodyValue value = MessageBodyValue.loadByMessageId(ctx, id);
        if (null != value) {
            addBody(value);
        }
    }

    public void reloadContacts(Context ctx) {
        contacts.clear();
        // Contacts are re-queried by this message's id after clearing, so any earlier in-memory
        // contacts are discarded.
        addContacts(MessageContactValue.queryForMessage(ctx, id));
    }

    protected List<MessageAttachmentValue> loadAttachments(Context ctx) {
        // Being protected and non-final, it can be overridden to change where reloadAttachments
        // gets its attachments.
        return MessageAttachmentValue.listByMessageId(ctx, id);
    }

    public List<MessageBodyValue> getBodies() {
        // Returns the live list, so changes made by callers alter this value directly.
        return bodies;
    }

    public List<MessageContactValue> getContacts() {
        return contacts;
    }

    public List<MessageAttachmentValue> getAttachments() {
        // Returns the live list; adding to it directly skips updateAttachmentCount, so the count
        // and state bit 0x10000 are not updated.
        return attachments;
    }

    public int getAttachmentCount() {
        // May be -1 when the count was never loaded or recomputed.
        return attachmentCount;
    }

    public List<MessageContactValue> getContactsByType(int fieldType) {
        List<MessageContactValue> result = new ArrayList<MessageContactValue>();
        // Keeps the contacts' original order; an empty result means no contact of that type.
        for (int i = 0; i < contacts.size(); i++) {
            MessageContactValue value = contacts.get(i);
            if (value.fieldType == fieldType) {
                result.add(value);
            }
        }
        return result;
    }

    public String[] getAddressesByType(int fieldType) {
        List<String> result = new ArrayList<String>();
        for (MessageContactValue value : contacts) {
            if (value.fieldType == fieldType) {
                result.add(value.address);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    public Long getFolderId() {
        return folderId;
    }

    public boolean isStateBit0() {
        return (mState & (1 << 0)) != 0;
    }
    public boolean isStateBit1() {
        return (mState & (1 << 1)) != 0;
    }
    public boolean isStateBit4() {
        return (mState & (1 << 4)) != 0;
    }
    /**
     * True when bit 7 is clear, the opposite sense of the other checks.
     */
    public boolean isStateBit7Clear() {
        return (mState & (1 << 7)) == 0;
    }
    public boolean isStateBit10() {
        return (mState & (1 << 10)) !=0;
    }
    public boolean isStateBit11() {
        return (mState & (1 << 11)) !=0;
    }
    public boolean isStateBit14() {
        return (mState & (1 << 14)) != 0;
    }
    /**
     * Bits 54 and 55 need the long shift 1L; an int 1 << 54 would wrap to 1 << 22.
     */
    public boolean isStateBit54() {
        return (mState & (1L << 54)) != 0;
    }
    public boolean isStateBit55() {
        return (mState & (1L << 55)) != 0;
    }
    public long getState() {return mState; }
    /**
     * Keeps only bits 10 and 11; a state of 0x1C01 returns 0xC00.
     */
    public long getStateBits() { return mState & 0xc00L; }
    // Replaces bits 10 and 11 of the state with those of the given value
    public void replaceStateBits(long bits) {
        // Clearing 0xC00 while setting the masked bits works because set wins over clear in
        // updateState: bits 0x400 leave bit 10 on and bit 11 off.
        updateState(bits & 0xc00L, 0xc00L);
    }
    public void setStateBits(long bits) {
        // Sets exactly the given bits and leaves all other bits untouched.
        updateState(bits, bits);
    }
    public void clearStateBits(long bits) {
        updateState(0, bits);
    }
    // true while the message has no ID yet (id is -1)
    public boolean hasId(){
        return id == -1;
    }


    public static int updateStateFlags(Context ctx, Uri uri, long set, long clear, String where, String[] whereArgs) {
        ContentValues values = buildStateValues(set, clear);
        Logger.info(TAG_MSGVALUE, "updateStateFlags: message: %s bitsToSet: %s, bitsToClear: %s", uri, stateToString(set), stateToString(clear));
        // Works on provider rows directly: no MessageValue changes, and the result is the number
        // of rows the update reports.
        return ctx.getContentResolver().update(uri, values, where, whereArgs);
    }

    public static ContentValues buildStateValues(long set, long clear) {
        long newSet = set;
        // Clearing one of the two RFC822 bits (0x40, 0x80) sets the other one
        if ((clear & 0x80L) != 0) {
            newSet |= 0x40L;
        } else if ((clear & 0x40L) != 0) {
            newSet |= 0x80L;
        }
        // Setting one of the two RFC822 bits clears the other one
        if ((set & 0x80L) != 0) {
            clear |= 0x40L;
        } else if ((set & 0x40L) != 0) {
            clear |= 0x80L;
        }

        // Bits 17, 18 and 19 are mutually exclusive: setting one clears the others
        if ((set & 0x20000L) != 0) {
            clear |= 0x40000L | 0x80000L;
        } else if ((set & 0x80000L) != 0) {
            clear |= 0x40000L | 0x20000L;
        } else if ((set & 0x40000L) != 0) {
            clear |= 0x80000L | 0x20000L;
        }

        // Example: set 0x20000 with clear 0 reaches here as newSet 0x20000 and clear 0xC0000;
        // buildMaskedUpdate turns both masks into the string stored as the state value.
        String maskedSet = FeatureFlags.buildMaskedUpdate("state", newSet, clear);
        ContentValues values = new ContentValues();
        values.put("state", maskedSet);

        return values;
    }

    /**
     * Returns the message fields as ContentValues.
     *
     * @param omitId whether to leave out the ID
     * @return the values
     */
    public ContentValues toContentValues(boolean omitId) {

        ContentValues values = new ContentValues();

        // With omitId false, _id is written even when it is still -1.
        if (!omitId) {
            values.put("_id", id);
        }
        // This column and the others guarded by a null check are left out when unset, so the map
        // does not overwrite them with null; unguarded ones such as mime_type and body_preview are
        // always written, null included.
        if (entityUri != null) {
            values.put("entity_uri", entityUri.toString());
        }

        if(conversationEntityUri != null) {
            values.put("conversation_entity_uri", conversationEntityUri.toString());
        }

        if (conversationServerId != null) {
            values.put("conversation_server_id", conversationServerId);
        }

        if (conversationMimeType != null) {
            values.put("conversation_mime_type", conversationMimeType);
        }

        values.put("mime_type", mimeType);
        values.put("sender", this.sender);
        values.put("sender_address", senderAddress);
        values.put("timestamp", timestamp);
        values.put("creation_timestamp", creationTimestamp);
        values.put("reply_state_timestamp", replyStateTimestamp);
        values.put("subject", subject);
        values.put("state", mState);
        values.put("body_preview", bodyPreview);
        values.put("remote_id", remoteId);
        values.put("folder_id", folderId);
        values.put("account_id", accountId);
        if (originalId != null) {
            values.put("original_id", originalId);
        }

        values.put("dirty", dirty ? 1 : 0);
        values.put("deleted", deleted ? 1 : 0);
        putSyncColumns(values);
        values.put("meeting_info", meetingInfo);
        if (messageClass != null) {
            values.put("message_class", messageClass);
        }
        if (messageMimeUri != null) {
            values.put("message_mime_uri", messageMimeUri);
        }
        if (priorityState != null) {
            values.put("priority_state", priorityState);
        }

        // Category names are joined by commas: [a, b] becomes "a,b", and an empty list becomes an
        // empty string.
        values.put("categories", TextUtils.join(",", categories));
        // A -1 count is written as 0; download_images is not written here.
        putAttachmentCount(values);
        return values;
    }

    /**
     * Reads base message data from map
     *
     * @param values the base message data
     */
    public void readValues(ContentValues values) {
        // Most columns overwrite fields only when their key is present, but readMessageFields
        // replaces its fields unconditionally, so absent keys there reset them to null or an empty
        // string.
        readIdValues(values);
        String sEntityUri = values.getAsString("entity_uri");
        // An empty or missing entity_uri becomes null rather than an empty Uri.
        entityUri = TextUtils.isEmpty(sEntityUri) ? null : Uri.parse(sEntityUri);
        String sConversationEntityUri = values.getAsString("conversation_entity_uri");
        conversationEntityUri = TextUtils.isEmpty(sConversationEntityUri) ? null : Uri.parse(sConversationEntityUri);

        readTimestamps(values);

        if(values.containsKey("state"))
            mState = values.getAsLong("state");

        if(values.containsKey("body_preview"))
            bodyPreview = values.getAsString("body_preview");

        if(values.containsKey("dirty"))
            dirty = values.getAsInteger("dirty") == 1;

        if(values.containsKey("deleted"))
            deleted = values.getAsInteger("deleted") == 1;

        readMessageFields(values);
        if(values.containsKey("download_images"))
            downloadImages = values.getAsInteger("download_images") == 1;
        if (values.containsKey("attachment_count")) {
            // Without this key attachmentCount keeps its previous value, which is -1 on a fresh
            // object.
            attachmentCount = values.getAsInteger("attachment_count");
        }
    }

    private void putAttachmentCount(ContentValues values) {
        int attachmentCount = this.attachmentCount;
        if(attachmentCount == -1) {
            attachmentCount = 0;
        }
        values.put("attachment_count", attachmentCount);
    }

    private void ensureAttachmentList() {
        // -1 is allowed only while id is -1, and then starts at 0. A message with an id needs
        // attachment_count in its projection, or clearAttachments first.
        if(attachmentCount < 0) {
            if (hasId()) {
                attachmentCount = 0;
            } else {
                throw new UnsupportedOperationException("Attachment count not loaded / initialized. Cannot add attachment(s). Attachment count needs to be in projection / initialized by clearAttachments()");
            }
        }
        if(attachments == null) {
            attachments = new ArrayList<MessageAttachmentValue>();
        }
    }

    protected void updateAttachmentCount() {
        // Example: one inline image/png with flag 2048 plus one PDF gives a count of 1, so state
        // bit 0x10000 is set.
        int attachmentCount = countNonInlineAttachments(attachments);
        this.attachmentCount = attachmentCount;
        // Only cursor-loaded values have pendingValues; for others only the field changes.
        if(pendingValues != null) {
            pendingValues.put("attachment_count", attachmentCount);
        }
        if (0 < attachmentCount) {
            setStateBits(0x10000L);
        } else {
            clearStateBits(0x10000L);
        }
    }

    public void readCursorWithoutContext(Cursor cursor) {
        // Same as readCursor without a context, so profileId is not filled.
        readCursor(null, cursor);
    }

    public void readCursor(Context ctx, Cursor cursor) {
        // Each column is copied into ContentValues only if the cursor has it, and readValues then
        // maps them, so cursor and Parcel reads share one mapping.
        ContentValues values = new ContentValues();

        copyIdColumns(ctx, cursor, values);

        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "entity_uri");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "mime_type");

        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "conversation_entity_uri");

        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "sender");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "sender_address");

        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "timestamp");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "creation_timestamp");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "reply_state_timestamp");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "subject");

        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "state");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "body_preview");

        copySyncColumns(cursor, values);

        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "dirty");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "deleted");

        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "download_images");

        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "meeting_info");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "message_class");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "message_mime_uri");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "attachment_count");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "priority_state");

        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "categories");

        // conversation_server_id, conversation_mime_type and original_id are not copied above, so
        // a cursor read leaves those fields null through readMessageFields.
        readValues(values);
    }

    private void updateState(long set, long clear) {
        // Set wins over clear within one call. Trace from mState 0b0101 with nothing pending, set
        // 0b0010 and clear 0b0011: pendingStateClear becomes 0b0001, pendingStateSet becomes
        // 0b0010, and mState becomes 0b0010 | (0b0101 & ~0b0001) = 0b0110.
        pendingStateClear = (pendingStateClear | clear) & ~set;
        pendingStateSet = set | (pendingStateSet & ~clear);
        // All accumulated pending bits are applied to mState, not only this call's.
        mState = pendingStateSet | (mState & ~pendingStateClear);
    }

    public void setConversationEntityUri(Uri conversationEntityUri) {
        Logger.debug("MessageValue", "setConversationEntityUri: %s",conversationEntityUri != null ? conversationEntityUri.toString() : "");
        this.conversationEntityUri = conversationEntityUri;
        if(pendingValues != null) {
            // A null URI is recorded as an empty string, which readValues reads back as null.
            pendingValues.put("conversation_entity_uri", conversationEntityUri != null ? conversationEntityUri.toString() : "");
        }
    }

    public void setSubject(String subject) {
        Logger.debug("MessageValue", "setSubject: %s",subject);
        this.subject = subject;
        // Changes are recorded only when pendingValues exists, that is, for cursor-loaded values.
        if(pendingValues != null) {
            pendingValues.put("subject", subject);
        }
    }

    public void setSender(String sender) {
        Logger.debug("MessageValue", "setSender: %s",sender);
        this.sender = sender;
        if(pendingValues != null) {
            pendingValues.put("sender", sender);
        }
    }

    public void setAccountId(long accountId) {
        Logger.debug("MessageValue", "setAccountId: %d",accountId);
        this.accountId = accountId;
        if(pendingValues != null) {
            pendingValues.put("account_id", accountId);
        }
    }

    public void setStateFlagsMasked(long value) {
        // Only bits inside the mask are set from value; the clear mask also includes bit 8 (0x100)
        // when bit 0 of value is set. Example: value 1 sets bit 0 and clears the other masked bits
        // plus bit 8, while value 0 clears the masked bits and leaves bit 8 alone.
        updateState(value & 0x201c1f0001001L,((value & 1L) != 0)?0x201c1f0001101L:0x201c1f0001001L);
    }

    public static String stateToString(long state) {
        // Reads the shared table once; if it is not built yet, this call builds and publishes it,
        // and concurrent first callers may each build one.
        String[] constantNames = stateNames;
        ArrayList names = new ArrayList();

        if (null == constantNames) {
            int i;
            // Unnamed bit positions stay empty strings, so they appear as empty entries between
            // the | separators.
            constantNames = new String[64];
            for (i = 0; i < 64; i++) {
                constantNames[i] = "";
            }

            AttachmentContract2.MessageUris.StateFlags stateFlags = new AttachmentContract2.MessageUris.StateFlags();
            // Each public field of StateFlags is tried; a field holding a single-bit long names
            // that bit's slot, and a later field with the same bit replaces the earlier name.
            Field[] fields = AttachmentContract2.MessageUris.StateFlags.class.getFields();
            long bit = 0;
            for (i = 0; i < fields.length; i++) {
                Field field = fields[i];
                try {
                    bit = field.getLong(stateFlags);
                } catch (Exception e) {
                    // fields that are not longs keep the previous bit value
                }

                if (Long.bitCount(bit) == 1) {
                    int index = Long.numberOfTrailingZeros(bit);
                    constantNames[index] = field.getName();
                }
            }
            stateNames = constantNames;
        }

        // Example: 0 gives NO_STATE, and 0x5 gives the names of bits 0 and 2 joined by | in rising
        // bit order.
        if (0 == state) {
            names.add("NO_STATE");
        } else {
            for (int i = 0; i < 64; i++) {
                long bitMask = 1L << i;
                if ((bitMask & state) != 0) {
                    names.add(constantNames[i]);
                }
            }
        }

        return TextUtils.join("|", names);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public String toString() {
        // Shows only the id, account id and non-inline count, then one line per attachment through
        // its own toString.
        StringBuilder builder = new StringBuilder("MessageValue{");
        builder.append("id='").append(this.id);
        builder.append("', acount id='").append(this.accountId);
        builder.append("', attachment noninline count='").append(this.attachmentCount);
        builder.append("'}\n");
        for(MessageAttachmentValue attachment : attachments) {
            builder.append(attachment).append("\n");
        }
        return builder.toString();
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {
        // toContentValues omits download_images, so it is added here for readValues in the Parcel
        // constructor to restore.
        ContentValues values = toContentValues(false);
        values.put("download_images", downloadImages ? 1 : 0);
        values.writeToParcel(out, flags);
        // List order must match the Parcel constructor: contacts, then bodies, then attachments.
        out.writeList(contacts);
        out.writeList(bodies);
        out.writeList(attachments);
    }

    private String getStringOrDefault(ContentValues values, String key, String defaultValue) {
        // Any stored type is converted with toString; the default applies only when the key is
        // absent or its value is null.
        Object object = values.get(key);
        return object != null ? object.toString() : defaultValue;
    }

    private void copySyncColumns(Cursor cursor, ContentValues values) {
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "sync1");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "sync2");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "sync3");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "sync4");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "sync5");
    }

    private void putSyncColumns(ContentValues values) {
        // All five sync columns are always written, null values included.
        values.put("sync1", sync1Value);
        values.put("sync2", sync2Value);
        values.put("sync3", sync3Value);
        values.put("sync4", sync4Value);
        values.put("sync5", sync5Value);
    }

    private void readIdValues(ContentValues values) {
        // Keys missing from the map leave the matching fields at their earlier values; for
        // example, id stays -1.
        if (values.containsKey("com.garrobex.extras.profile.id")) {
            profileId = values.getAsLong("com.garrobex.extras.profile.id");
        }
        if (values.containsKey("_id")) {
            id = values.getAsLong("_id");
        }
        if (values.containsKey("account_id")) {
            accountId = values.getAsLong("account_id");
        }
        if (values.containsKey("folder_id")) {
            folderId = values.getAsLong("folder_id");
        }
    }

    private void copyIdColumns(Context context, Cursor cursor, ContentValues values) {
        // Without a context the profile lookup is skipped and profileId keeps its earlier value.
        if (context != null) {
            ProfileValue profile = ProfileManager.getProfileFromCursor(context, cursor);
            if (profile != null) {
                values.put("com.garrobex.extras.profile.id", profile.serialNumber);
            }
        }
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "_id");
        // remote_id is copied here with the id columns, but it is read into a field in
        // readMessageFields.
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "remote_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "folder_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "account_id");
    }

    private void readMessageFields(ContentValues values) {
        mimeType = values.getAsString("mime_type");

        conversationServerId = values.getAsString("conversation_server_id");
        conversationMimeType = values.getAsString("conversation_mime_type");

        // These three fall back to an empty string when missing or null, unlike the other string
        // fields, which become null.
        sender = getStringOrDefault(values, "sender", "");
        senderAddress = getStringOrDefault(values, "sender_address", "");
        subject = getStringOrDefault(values, "subject", "");
        remoteId = values.getAsString("remote_id");
        originalId = values.getAsString("original_id");

        meetingInfo = values.getAsString("meeting_info");
        messageClass = values.getAsInteger("message_class");
        messageMimeUri = values.getAsString("message_mime_uri");

        // Stays null when the column is absent, so toContentValues then leaves priority_state out.
        priorityState = values.getAsLong("priority_state");

        String categoriesString = values.getAsString("categories");
        // A missing categories key keeps the current list. split drops trailing empty entries, so
        // "a,b," yields [a, b], while the empty middle entry in "a,,b" is kept.
        if (categoriesString != null) {
            categories = categoriesString.isEmpty() ? new ArrayList<String>()
                    : Arrays.asList(categoriesString.split(","));
        }

        sync1Value = values.getAsString("sync1");
        sync2Value = values.getAsString("sync2");
        sync3Value = values.getAsString("sync3");
        sync4Value = values.getAsString("sync4");
        sync5Value = values.getAsString("sync5");
    }

    private void readTimestamps(ContentValues values) {
        // Missing timestamp columns keep their previous values, 0 on a fresh object.
        if(values.containsKey("timestamp"))
            timestamp = values.getAsLong("timestamp");
        if(values.containsKey("creation_timestamp"))
            creationTimestamp = values.getAsLong("creation_timestamp");
        if(values.containsKey("reply_state_timestamp"))
            replyStateTimestamp = values.getAsLong("reply_state_timestamp");
    }
}
