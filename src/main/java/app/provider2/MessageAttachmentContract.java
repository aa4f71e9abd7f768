/*
 * Provider and notifier URIs and two projections for message attachment rows. The class extends
 * AttachmentContract2.AttachmentColumns and so also inherits that type's members.
 */
package app.provider2;

import android.net.Uri;

import provider.AttachmentContract2;

public final class MessageAttachmentContract extends AttachmentContract2.AttachmentColumns {

    public static final Uri NOTIFIER_URI = Uri.parse("content://com.garrobex.securemessage.notifier/messageattachment");
    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.securemessage.provider/messageattachment");

    public static final String[] PROJECTION = {
            "_id",
            "name",
            "mime_type",
            "uri",
            "cached_file",
            "message_id",
            "account_id",
            "size",
            "downloaded_size",
            "state",
            "flags"
    };

    /**
     * Holds the same columns in the same order as PROJECTION, with sync2 added at the end. Indexes
     * 0 to 10 therefore match between the two, and sync2 sits at 11.
     */
    public static final String[] PROJECTION_WITH_SYNC = {
            "_id",
            "name",
            "mime_type",
            "uri",
            "cached_file",
            "message_id",
            "account_id",
            "size",
            "downloaded_size",
            "state",
            "flags",
            "sync2"
    };
}
