package resources;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class DimenIds {
    public static final int conversation_header_offset = R.dimen.conversation_header_offset;
    public static final int email_tags_label_text_size = R.dimen.email_tags_label_text_size;
    public static final int pageMargin = R.dimen.message_page_margin;
}
