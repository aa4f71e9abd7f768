package provider;

import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * Attachment rows expose the standard OpenableColumns, display name and size.
 */
public class AttachmentContract implements OpenableColumns {

    public static final Uri ATTACHMENT_URI = Uri.parse("content://com.garrobex.attachment.provider");

    /**
     * The authority of ATTACHMENT_URI.
     */
    public static final String AUTHORITY = "com.garrobex.attachment.provider";

    /**
     * Message attachment rows, as AttachmentContract2 names them.
     */
    public static class AttachmentColumns extends AttachmentContract2.AttachmentColumns {
    }

}
