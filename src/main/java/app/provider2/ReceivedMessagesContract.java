/*
 * Provider and notifier URIs, plus a four-column projection for received message rows, each
 * pairing an account and a message id with a message type.
 */
package app.provider2;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ReceivedMessagesContract implements BaseColumns {

    public static final Uri NOTIFIER_URI = Uri.parse("content://com.garrobex.securemessage.notifier/receivedmessages");
    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.securemessage.provider/receivedmessages");

    public static final String[] PROJECTION = {
            "_id",
            "account_id",
            "message_id",
            "message_type",
    };

}
