package app.resources;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class LayoutIds {
    public static final int SECURE_EMAIL_DETAILS = R.layout.secure_email_details;
    public static final int attachmentThumbnail = R.layout.attachment_thumbnail;
    public static final int bcc_view = R.layout.bcc_view;
    public static final int composeModeDropdownItem = R.layout.compose_mode_dropdown_item;
    public static final int composeModeItem = R.layout.compose_mode_item;
    public static final int composeScreen = R.layout.compose_screen;
    public static final int conversation_header = R.layout.conversation_header;
    public static final int conversation_view = R.layout.conversation_view;
    public static final int from_address_action_bar_item = R.layout.from_address_action_bar_item;
    public static final int from_address_card_item = R.layout.from_address_card_item;
    public static final int linkDialog = R.layout.link_dialog;
    public static final int loadingProgressBar = R.layout.loading_progress_bar;
    public static final int message_footer = R.layout.message_footer;
    public static final int message_fragment = R.layout.message_fragment;
    public static final int message_header = R.layout.message_header;
    public static final int message_super_block = R.layout.message_super_block;
    public static final int readReceiptDialog = R.layout.read_receipt_dialog;
    public static final int recipient_choice_dialog = R.layout.recipient_choice_dialog;
    public static final int recipients_fragment = R.layout.recipients_fragment;
    public static final int secure_email_error_dialog = R.layout.secure_email_error_dialog;
    public static final int spacer = R.layout.conversation_spacer;
    public static final int spinnerDropdownItem = R.layout.spinner_dropdown_item;
    public static final int spinnerItem = R.layout.spinner_item;
    public static final int swipeable_email_activity = R.layout.swipeable_email_activity;
}
