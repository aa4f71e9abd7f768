package provider;

import android.net.Uri;

/**
 * The message provider's contract under the names some callers use; the values are those of
 * AttachmentContract2.
 */
public final class MessageContract {

    private MessageContract() {
    }

    public static class MessageUris extends AttachmentContract2.MessageUris {
    }

    public static final class Message extends AttachmentContract2.MessageUris {
        public static final Uri BASE_MESSAGE_URI = CONTENT_URI;
        /** The compose screen's message loaders read the sync columns too (a draft's "deleted"). */
        public static final String[] DEFAULT_PROJECTION = SYNC_PROJECTION;
        public static final String[] EXTENDED_PROJECTION = EXTENDED_SYNC_PROJECTION;
    }

    public static final class Conversation extends AttachmentContract2.ConversationContract {
    }

    public static final class Body extends AttachmentContract2.BodyProjection {
    }

    public static final class Attachment extends AttachmentContract2.AttachmentColumns {
    }
}
