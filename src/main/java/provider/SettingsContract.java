/*
 * Holds the settings provider base URI, a default ContentValues filled once in the static block,
 * and the priority preferences URI built by appending "/preferences.priority" to it.
 */
package provider;

import android.content.ContentValues;
import android.net.Uri;

public final class SettingsContract {

    /**
     * scheme is Uri.scheme://Uri.AUTHORITY
     */
    public static final Uri SETTINGS_URI = Uri.parse("content://com.garrobex.settings.provider");

    public static final ContentValues DEFAULT_VALUES;

    static {
        DEFAULT_VALUES = new ContentValues();
        DEFAULT_VALUES.put("StringSet", "");
    }

    public interface PriorityPreferences {
        Uri PRIORITY_URI = Uri.parse(SETTINGS_URI + "/preferences.priority");
    }
}
