/*
 * Provider URI and a single-column projection for reading the status of downloading missing S/MIME
 * attachments. There is no notifier URI and no BaseColumns.
 */
package app.provider2;

import android.net.Uri;

public final class DownloadStatusContract {

    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.securemessage.provider/downloadmissingsmimeattachmentsstatus");

    public static final String[] PROJECTION = {
            "status"
    };

}
