/*
 * Provider and notifier URIs, plus the columns for querying certificate records stored per email
 * with a status and a creation time.
 */
package app.provider2;

import android.net.Uri;
import android.provider.BaseColumns;

public final class CertificatesContract implements BaseColumns {

    public static final Uri NOTIFIER_URI = Uri.parse("content://com.garrobex.securemessage.notifier/certificates");
    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.securemessage.provider/certificates");

    /**
     * A query made with this projection returns its columns in this order.
     */
    public static final String[] PROJECTION = {
            "_id",
            "email",
            "status",
            "certificates",
            "created_at"
    };

}
