package attachmentres;

import com.garrobex.hub.R;

/**
 * Ids of the actions on an attachment, by the names the callers use.
 */
public final class AttachmentActions {
    public static final int SAVE_ATTACHMENT = R.id.action_attachment_save;

    private AttachmentActions() {
    }
}
