/*
 * Content URIs, data and notifier, for custom notification settings. Also holds their column
 * projection and a selection matching one row by name.
 */
package app.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class CustomNotificationContract implements BaseColumns {
	public static final Uri customNotificationUri;
	public static final Uri customNotificationNotifierUri;
	public static final String[] columns;
	public static final String nameSelection;

	static {
		customNotificationUri = Uri.parse("content://com.garrobex.analytics/" + "customnotification");
		customNotificationNotifierUri = Uri.parse("content://com.garrobex.analytics.notifier/" + "customnotification");
		columns = new String[]{"name", "enabled", "notification_uri", "heads_up", "vibrate", "led_color", "is_level_one", "intrusive", "rule_id"};
		// Produces "name = ?", which needs one selection argument holding the name.
		nameSelection = String.format("%s = ?", "name");
	}
}
