package app.permission;

import com.garrobex.hub.R;

/**
 * String resource ids of the dependency gate and the permission screens: the permission group
 * labels (ConciergeContract.permissionCodes) and the dialog texts.
 */
public final class PermissionCodes {

    public static final int CALENDAR = R.string.permission_group_calendar;
    public static final int CONTACTS = R.string.permission_group_contacts;
    public static final int PHONE = R.string.permission_group_phone;
    public static final int SMS = R.string.permission_group_sms;
    public static final int STORAGE = R.string.permission_group_storage;

    public static final int INFRASTRUCTURE_NAME = R.string.concierge_infrastructure_name;
    public static final int SERVICE_NAME = R.string.concierge_infrastructure_name;
    public static final int SERVICES_NAME = R.string.concierge_services_name;

    public static final int TITLE_STRING = R.string.providers_locked_title;
    public static final int MESSAGE_STRING = R.string.providers_locked_message;
    public static final int OK_BUTTON_LABEL = R.string.concierge_ok;

    public static final int enableDialogTitle = R.string.concierge_enable_title;
    public static final int enableDialogMessage = R.string.concierge_enable_message;
    public static final int enableDialogButton = R.string.concierge_enable_button;
    public static final int installDialogTitle = R.string.concierge_install_title;
    public static final int installDialogMessage = R.string.concierge_install_message;
    public static final int installDialogButton = R.string.concierge_install_button;
    public static final int updateDialogTitle = R.string.concierge_update_title;
    public static final int updateDialogMessage = R.string.concierge_update_message;
    public static final int updateDialogButton = R.string.concierge_update_button;
    public static final int startupDialogTitle = R.string.concierge_startup_title;
    public static final int startupDialogMessage = R.string.concierge_startup_message;
    public static final int startupDialogButton = R.string.concierge_startup_button;
    public static final int startupLinkTitle = R.string.concierge_startup_link_title;
    public static final int startupLinkUrl = R.string.concierge_startup_link_url;
    public static final int negativeButton = R.string.concierge_cancel;

    public static final int rationale_icon_description = R.string.permission_rationale_icon_description;
    public static final int skull_and_crossbones_message = R.string.permission_host_missing_message;
    public static final int skull_and_crossbones_positive_button = R.string.concierge_ok;
    public static final int skull_and_crossbones_negative_button = R.string.permission_host_settings;

    private PermissionCodes() {
    }
}
