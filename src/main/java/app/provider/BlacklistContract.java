/*
 * Content URIs for the blacklist table: one to query the data and one to watch for change
 * notifications.
 */
package app.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class BlacklistContract implements BaseColumns {
    public static final Uri blacklistUri = Uri.parse("content://com.garrobex.analytics/" + "blacklist");

    public static final Uri blacklistNotifierUri = Uri.parse("content://com.garrobex.analytics.notifier/" + "blacklist");
}
