package provider;

import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * Attachment rows expose the standard OpenableColumns, display name and size.
 */
public class AttachmentContract implements OpenableColumns {

    public static final Uri ATTACHMENT_URI = Uri.parse("content://com.garrobex.attachment.provider");

}
