/*
 * Provider and notifier URIs, plus the columns for encode info rows. Each row links an account and
 * a message to a message type, a content type, a MIME URI and a p7 attachment id.
 */
package app.provider2;

import android.net.Uri;
import android.provider.BaseColumns;

public final class EncodeInfoContract implements BaseColumns {

    public static final Uri NOTIFIER_URI = Uri.parse("content://com.garrobex.securemessage.notifier/encodeinfo");
    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.securemessage.provider/encodeinfo");

    public static final String[] PROJECTION = {
            "_id",
            "account_id",
            "message_id",
            "message_type",
            "content_type",
            "mime_uri",
            "p7_attachment_id"
    };

}
