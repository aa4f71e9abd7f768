package provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract of the message provider: messages, conversations, bodies, attachments, message
 * contacts, read receipts and senders. FolderContract and CategoryContract share its authority.
 */
public final class AttachmentContract2 {

    public static final String AUTHORITY = "com.garrobex.message.provider";

    /**
     * The sync authority the message accounts sync under.
     */
    public static final String accountType = AUTHORITY;

    private static final String NOTIFIER = "content://com.garrobex.message.notifier/";

    private AttachmentContract2() {
    }

    private static Uri uri(String path) {
        return Uri.parse("content://" + AUTHORITY + "/" + path);
    }

    public static class MessageUris implements BaseColumns {
        public static final Uri CONTENT_URI = uri("message");

        /**
         * The columns MessageValue reads by name.
         */
        public static final String[] PROJECTION = {
                _ID, "account_id", "folder_id", "remote_id", "entity_uri", "mime_type",
                "conversation_entity_uri", "sender", "sender_address", "timestamp",
                "creation_timestamp", "reply_state_timestamp", "subject", "state", "body_preview",
                "download_images", "meeting_info", "message_class", "message_mime_uri",
                "attachment_count", "categories"
        };
        public static final String[] DEFAULT_PROJECTION = PROJECTION;
        /**
         * PROJECTION with the priority state, for devices that support it.
         */
        public static final String[] EXTENDED_PROJECTION = append(PROJECTION, "priority_state");
        /**
         * PROJECTION with the sync adapter's columns.
         */
        public static final String[] SYNC_PROJECTION = append(PROJECTION,
                "sync1", "sync2", "sync3", "sync4", "sync5", "dirty", "deleted");
        public static final String[] EXTENDED_SYNC_PROJECTION = append(SYNC_PROJECTION, "priority_state");

        /**
         * Columns CursorJoiner compares to tell an unchanged message list.
         */
        public static final String[] COLUMNS_DEFAULT = {_ID, "state"};
        public static final String[] COLUMNS_EXTENDED = {_ID, "state", "priority_state"};

        /**
         * Bits of the state column, named as MessageValue's accessors name them.
         */
        public static class StateFlags {
            public static final long STATE_BIT_0 = 1L << 0;
            public static final long STATE_BIT_1 = 1L << 1;
            public static final long STATE_BIT_4 = 1L << 4;
            public static final long STATE_BIT_7 = 1L << 7;
            public static final long STATE_BIT_10 = 1L << 10;
            public static final long STATE_BIT_11 = 1L << 11;
            public static final long STATE_BIT_14 = 1L << 14;
            public static final long STATE_BIT_54 = 1L << 54;
            public static final long STATE_BIT_55 = 1L << 55;
        }
    }

    public static final class Message extends MessageUris {
    }

    public static class ConversationContract implements BaseColumns {
        public static final Uri CONTENT_URI = uri("conversation");

        /**
         * The columns ConversationValue reads by name.
         */
        public static final String[] DEFAULT_PROJECTION = {
                _ID, "entity_uri", "mime_type", "server_id", "account_id", "name", "subject",
                "state", "participants", "summary", "last_message_id", "last_message_entity_uri",
                "last_message_timestamp", "last_message_state", "last_inbound_message_state",
                "unread_count", "draft_count", "sent_count", "error_count", "filed_count",
                "inbound_count", "flagged_count", "high_importance_count", "low_importance_count",
                "meeting_invite_count", "total_message_count", "total_attachment_count",
                "system_extras_text", "categories"
        };
        public static final String[] EXTENDED_PROJECTION = append(DEFAULT_PROJECTION, "priority_state");
    }

    public static final class ConversationUris extends ConversationContract {
    }

    public static class AttachmentColumns implements BaseColumns {
        public static final Uri CONTENT_URI = uri("messageattachment");

        /**
         * The columns MessageAttachmentValue reads by name.
         */
        public static final String[] PROJECTION = {
                _ID, "name", "mime_type", "uri", "cached_file", "size", "downloaded_size", "state",
                "flags", "account_id", "message_id", "remote_id",
                "sync1", "sync2", "sync3", "sync4", "sync5"
        };
    }

    public static final class MessageAttachmentColumns extends AttachmentColumns {
        public static final Uri NOTIFIER_CONTENT_URI = Uri.parse(NOTIFIER + "messageattachment");
    }

    /**
     * Attachments joined with their message's sender, time, state and subject.
     */
    public static final class Attachment extends AttachmentColumns {
        public static final String[] DEFAULT_PROJECTION = append(PROJECTION,
                "sender", "sender_address", "message_timestamp", "message_state", "message_subject");
    }

    public static class BodyProjection implements BaseColumns {
        public static final Uri CONTENT_URI = uri("messagebody");

        /**
         * The columns MessageBodyValue reads by name.
         */
        public static final String[] PROJECTION = {
                _ID, "message_id", "account_id", "data", "type", "path", "message_body_uri",
                "state", "sync1", "sync2", "sync3", "sync4", "sync5"
        };
        public static final String[] DEFAULT_PROJECTION = PROJECTION;
    }

    public static final class MessageContact implements BaseColumns {
        public static final Uri CONTENT_URI = uri("messagecontact");
        public static final String[] PROJECTION = {
                _ID, "message_id", "account_id", "name", "friendly_name", "address",
                "address_type", "field_type"
        };
    }

    /**
     * Read-receipt counts of a message: rows of (type, value), queried as CONTENT_URI/<message id>.
     */
    public static final class Receipts {
        public static final Uri CONTENT_URI = uri("receipts");
        public static final String[] PROJECTION = {"type", "value"};
    }

    /**
     * Per-sender settings, updated by address (download_images).
     */
    public static final class Senders {
        public static final Uri uri = uri("sender");
    }

    private static String[] append(String[] base, String... more) {
        String[] all = new String[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }
}
