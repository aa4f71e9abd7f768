package storage;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import app.log.Logger;

/**
 * Writes a property (name, value) into another app's property table, such as the task or note
 * provider's, where that app reads the licence state the hub caches for it.
 */
public final class PermissionManager {

    private PermissionManager() {
    }

    /**
     * Updates the row named key, or inserts it when there is none.
     *
     * @param description what the value is, for the log
     */
    public static void setProperty(Context context, Uri uri, String key, String value, String description) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        try {
            if (context.getContentResolver().update(uri, values, "name=?", new String[]{key}) == 0) {
                values.put("name", key);
                context.getContentResolver().insert(uri, values);
            }
        } catch (IllegalArgumentException e) {
            // the provider of that app is not installed
            Logger.warn("PermissionManager", "No provider for %s, %s not stored", uri, description);
        }
    }
}
