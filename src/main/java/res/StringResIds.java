package res;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class StringResIds {
    public static final int appChannelDescription = R.string.app_channel_description;
    public static final int appChannelName = R.string.app_channel_name;
    public static final int channelIdFormat = R.string.channel_id_format;
    public static final int defaultChannelName = R.string.default_channel_name;
    public static final int serviceChannelId = R.string.service_channel_id;
    public static final int serviceChannelName = R.string.service_channel_name;
    public static final int serviceNotificationText = R.string.service_notification_text;
    public static final int serviceNotificationTitle = R.string.service_notification_title;
}
