package resources;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class Strings {
    public static final int permissionNotificationText = R.string.permission_notification_text;
    public static final int permissionNotificationTitle = R.string.permission_notification_title;
}
