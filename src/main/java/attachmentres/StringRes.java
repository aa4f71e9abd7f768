package attachmentres;

import com.garrobex.hub.R;

/**
 * Strings of the attachment actions, by the names the callers use.
 */
public final class StringRes {
    public static final int SAVE_ERROR = R.string.attachment_save_error;
    public static final int SAVE_PROGRESS = R.string.attachment_save_progress;

    private StringRes() {
    }
}
