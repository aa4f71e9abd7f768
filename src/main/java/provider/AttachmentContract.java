package provider;

import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * Attachment rows expose the standard OpenableColumns, display name and size.
 */
public class AttachmentContract implements OpenableColumns {

    public static final Uri ATTACHMENT_URI = Uri.parse("content://com.garrobex.attachment.provider");

    /**
     * The authority of the message provider (AttachmentContract2), whose message entity URIs the
     * compose screen answers (reply, forward, a draft).
     */
    public static final String AUTHORITY = AttachmentContract2.AUTHORITY;

    /**
     * Message attachment rows, as AttachmentContract2 names them.
     */
    public static class AttachmentColumns extends AttachmentContract2.AttachmentColumns {
    }

}
