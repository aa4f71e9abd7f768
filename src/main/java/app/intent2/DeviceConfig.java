/*
 * Reads device configuration values from content providers: a carrier signature string and an
 * integer flag that enables short signatures. A null context gives null or the default value
 * instead of an exception. queryInt accepts a row only when it echoes the requested URI.
 */
package app.intent2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.log.Logger;

public final class DeviceConfig {
    public static String getSprintSignature(final Context context) {
        if (context == null) {
            Logger.log("DeviceConfigUtils", "Null context in getSprintSignature in PIM");
            return null;
        }

        String sprintSignature = null;

        // The configuration path to look up is passed as the only selection argument, and
        // try-with-resources closes the cursor even when reading fails.
        try (final Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://com.sprint.systempropertiesprovider/omadm"),
                null,
                null,
                new String[]{"./Customization/Exchange/Sign"},
                null)
        ) {
            // With several rows the last row's value wins; with no rows or a null cursor the
            // result stays null. Any exception while querying or reading is logged and also yields
            // null.
            while (cursor != null && cursor.moveToNext()) {
                sprintSignature = cursor.getString(cursor.getColumnIndex("value"));
            }

        } catch (Exception e) {
            Logger.warn("DeviceConfigUtils", e, "Unable to read Sprint signature in PIM");
        }

        return sprintSignature;
    }

    public static boolean isShortSignatureEnabled(Context context) {
        // Only a stored value of exactly 1 enables it; 0, any other number, a missing row or a
        // null context all give false.
        int result = queryInt(context, "content://com.garrobex.deviceconfig.provider/pim/enableshortsignature", 0);
        return result == 1;
    }

    private static int queryInt(Context context, String uriString, int defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        if (uriString == null || uriString.isEmpty()) {
            throw new IllegalArgumentException("queryInt parameter uri cannot be null / empty");
        }
        Cursor c = context.getContentResolver().query(Uri.parse(uriString), null, null, null, null);
        if (c != null) {
            try {
                // A row counts only if its first column equals the requested URI, ignoring case,
                // and its second column is not null; otherwise the default is returned.
                if (c.moveToFirst() && uriString.equalsIgnoreCase(c.getString(0))) {
                    if (!c.isNull(1)) {
                        return c.getInt(1);
                    }
                }
            } finally {
                // Closing in finally releases the cursor even on the early return of the value.
                c.close();
            }
        } else {
            Logger.error("DeviceConfigUtils", "%s - null device config cursor for uri %s", Logger.getCallerInfo(), uriString);
        }
        return defaultValue;
    }
}
