package resources;

import com.garrobex.hub.R;

/**
 * Raw HTML templates that ConversationRenderer fills in.
 */
public final class TemplateIds {
    public static final int templateHeader = R.raw.template_header;
    public static final int templateConversation = R.raw.template_conversation;
    public static final int templateMessage = R.raw.template_message;
    public static final int templateEnd = R.raw.template_end;
}
