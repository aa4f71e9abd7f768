/*
 * Provider URI and projection for a sender's signing and encryption certificate statuses, send
 * options and a valid column, with no _id column.
 */
package app.provider2;

import android.net.Uri;

public final class SenderCertStatusContract {

    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.securemessage.provider/sendercertstatus");

    public static final String[] PROJECTION = {
            "signing_cert_status",
            "encrypt_cert_status",
            "send_options",
            "valid"
    };
}
