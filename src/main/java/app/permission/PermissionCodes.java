package app.permission;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class PermissionCodes {
    public static final int CALENDAR = R.string.permission_label_calendar;
    public static final int CONTACTS = R.string.permission_label_contacts;
    public static final int PHONE = R.string.permission_label_phone;
    public static final int SMS = R.string.permission_label_sms;
    public static final int STORAGE = R.string.permission_label_storage;
    public static final int INFRASTRUCTURE_NAME = R.string.infrastructure_name;
    public static final int SERVICES_NAME = R.string.services_name;
    public static final int SERVICE_NAME = R.string.service_name;
    public static final int TITLE_STRING = R.string.locked_dialog_title;
    public static final int MESSAGE_STRING = R.string.locked_dialog_message;
    public static final int OK_BUTTON_LABEL = R.string.locked_dialog_ok;
    public static final int enableDialogTitle = R.string.concierge_enable_title;
    public static final int enableDialogMessage = R.string.concierge_enable_message;
    public static final int enableDialogButton = R.string.concierge_enable_button;
    public static final int installDialogTitle = R.string.concierge_install_title;
    public static final int installDialogMessage = R.string.concierge_install_message;
    public static final int installDialogButton = R.string.concierge_install_button;
    public static final int negativeButton = R.string.concierge_negative_button;
    public static final int startupDialogTitle = R.string.concierge_startup_title;
    public static final int startupDialogMessage = R.string.concierge_startup_message;
    public static final int startupDialogButton = R.string.concierge_startup_button;
    public static final int startupLinkTitle = R.string.concierge_startup_link_title;
    public static final int startupLinkUrl = R.string.concierge_startup_link_url;
    public static final int updateDialogTitle = R.string.concierge_update_title;
    public static final int updateDialogMessage = R.string.concierge_update_message;
    public static final int updateDialogButton = R.string.concierge_update_button;
    public static final int rationale_icon_description = R.string.rationale_icon_description;
    public static final int skull_and_crossbones_message = R.string.skull_and_crossbones_message;
    public static final int skull_and_crossbones_negative_button = R.string.skull_and_crossbones_negative;
    public static final int skull_and_crossbones_positive_button = R.string.skull_and_crossbones_positive;
}
