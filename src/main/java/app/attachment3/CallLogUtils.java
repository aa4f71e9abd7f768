/*
 * Parses call log entries from JSON, such as a cursor's system_extras column, queries data graph
 * links that point at a URI, and sends an intent to a service to mark a URI read. A static block
 * fixes, once at class load, a list of parameter types chosen by SDK level.
 */
package app.attachment3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;
import app.log.NotificationHelper;
import app.datagraph.DataGraphUris;
import provider.CallLogProjections;

public final class CallLogUtils {

    /**
     * Types by SDK level: AttributionSource, String and ArrayList above R; three Strings and an
     * ArrayList on R; two Strings and an ArrayList on Q; otherwise one String and an ArrayList.
     */
    private static final Class<?>[] APPLY_BATCH_ARG_TYPES;
    static {
        ArrayList<Class<?>> typesList = new ArrayList<>();
        int SDK_INT = Build.VERSION.SDK_INT;
        if (SDK_INT > Build.VERSION_CODES.R) {
            try {
                // If this load fails, the later adds are skipped as well, so the array ends up
                // empty rather than partly filled.
                typesList.add(Thread.currentThread().getContextClassLoader().loadClass("android.content.AttributionSource"));
                typesList.add(String.class);
                typesList.add(ArrayList.class);
            } catch (ReflectiveOperationException e) {
                Logger.wtf("CallLogUtils", e, "Unable to initialize APPLY_BATCH_ARGS");
            }
        } else if (SDK_INT == Build.VERSION_CODES.R) {
            typesList.add(String.class);
            typesList.add(String.class);
            typesList.add(String.class);
            typesList.add(ArrayList.class);
        } else if (SDK_INT == Build.VERSION_CODES.Q) {
            typesList.add(String.class);
            typesList.add(String.class);
            typesList.add(ArrayList.class);
        } else {
            typesList.add(String.class);
            typesList.add(ArrayList.class);
        }
        APPLY_BATCH_ARG_TYPES = typesList.toArray(new Class<?>[0]);
    }

    public static CallLogEntry fromSystemExtras(Cursor cursor) {
        // Reads the cursor's current row, so the cursor must already be positioned; a null column
        // value gives a null entry.
        return parseEntry(cursor.getString(cursor.getColumnIndex("system_extras")));
    }

    public static Cursor queryLinks(Context context, String uri, int linkType) {
        // A null context returns null without querying; otherwise the caller must close the
        // cursor, which holds links to uri of linkType sorted by from_entity_uri.
        return context != null
                ? context.getContentResolver()
                .query(
                    DataGraphUris.LINK_URI,
                    CallLogProjections.FROM_ENTITY_PROJECTION,
                    "to_entity_uri=? AND link_type=?",
                    new String[] {uri, Integer.toString(linkType)},
                    "from_entity_uri")
                : null;
    }

    public static void markRead(Context context, Uri uri) {
        sendMarkReadIntent(context, uri, true);
    }

    public static CallLogEntry parseEntry(String entryStr) {
        if (entryStr == null) {
            return null;
        }

        CallLogEntry entry = null;
        try {
            // A missing key or malformed JSON throws JSONException and leaves entry null; for
            // example {"id":5,"name":"A"} lacks line and returns null.
            JSONObject jsonEntry = new JSONObject(entryStr);
            long id = jsonEntry.getLong("id");
            String name = jsonEntry.getString("name");
            String line = jsonEntry.getString("line");
            String number = jsonEntry.getString("number");
            String photoUri = jsonEntry.getString("photo");
            entry = new CallLogEntry(id, line, name, number, photoUri);
        } catch (JSONException e) {
            // Malformed extras yield no entry
        }
        return entry;
    }

    private static void sendMarkReadIntent(Context context, Uri uri, boolean markRead) {
        Intent intent = new Intent();
        // The intent names an explicit service component, and the action switches between marking
        // read and unread.
        intent.setComponent(
                new ComponentName("com.garrobex.infrastructure", "com.garrobex.pim.providers.calllog.CallLogIntentService"));
        intent.setAction(markRead ? "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_READ"
                : "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_UNREAD");
        intent.setData(uri);
        NotificationHelper.startForegroundServiceSafely(context, intent);
    }

    public static final class CallLogEntry {
        public long id;
        public String name;
        public String line;
        public String number;
        public String photo;


        public CallLogEntry(long id, String line, String name, String number, String photo) {
            this.id = id;
            this.line = line;
            this.number = number;
            this.name = name;
            // A null photo becomes an empty string; line, number and name get no default and must
            // be non-null for equals and hashCode.
            if (photo == null) {
                this.photo = "";
            } else {
                this.photo = photo;
            }
        }


        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof CallLogEntry)) {
                return false;
            }
            CallLogEntry other = (CallLogEntry) obj;
            return id == other.id
                    && line.equals(other.line)
                    && number.equals(other.number)
                    && name.equals(other.name)
                    && photo.equals(other.photo);
        }


        @Override
        public int hashCode() {
            // Uses the same fields as equals, so equal entries hash alike; an id whose low 32 bits
            // are zero, such as 0, hashes to 0.
            return (int) id * line.hashCode() * number.hashCode() * name.hashCode() * photo.hashCode();
        }
    }
}
