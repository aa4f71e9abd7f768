package res;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class DrawableIds {
    public static final int ic_account = R.drawable.ic_permission_account;
    public static final int ic_calendar = R.drawable.ic_permission_calendar;
    public static final int ic_contacts = R.drawable.ic_permission_contacts;
    public static final int ic_location = R.drawable.ic_permission_location;
    public static final int ic_notifications = R.drawable.ic_permission_notifications;
    public static final int ic_phone = R.drawable.ic_permission_phone;
    public static final int ic_sms = R.drawable.ic_permission_sms;
    public static final int ic_storage = R.drawable.ic_permission_storage;
}
