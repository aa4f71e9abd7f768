/*
 * Provider and notifier URIs, plus the column set for draft message rows, each linking an account
 * and a message id to a message encoding.
 */
package app.provider2;

import android.net.Uri;
import android.provider.BaseColumns;

public final class DraftMessagesContract implements BaseColumns {

    public static final Uri NOTIFIER_URI = Uri.parse("content://com.garrobex.securemessage.notifier/draftmessages");
    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.securemessage.provider/draftmessages");

    public static final String[] PROJECTION = {
            "_id",
            "account_id",
            "message_id",
            "message_encoding"
    };

}
