package provider;

import android.net.Uri;

/**
 * Items of the remote search and messages as the remote search screen reads them.
 */
public final class ItemContract {

    private ItemContract() {
    }

    /**
     * Rows of a remote search folder; callers set the search provider's authority on it.
     */
    public static final class Attachments {
        public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.unified.search.provider/remotesearch");
    }

    public static final class Messages {
        public static final Uri MESSAGES = AttachmentContract2.MessageUris.CONTENT_URI;
        /** Tablet layouts read the extended message columns. */
        public static final String[] MESSAGES_TABLET = AttachmentContract2.MessageUris.EXTENDED_PROJECTION;
        public static final String[] MESSAGES_PHONE = AttachmentContract2.MessageUris.PROJECTION;
    }
}
