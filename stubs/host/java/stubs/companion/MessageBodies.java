/*
 * Stand-in for the companion's message body files (its message providers' "messagebody" paths):
 * a body is a file that the app writes at "messagebody/<account id>/<millis>" and reads at the
 * body row's message_body_uri. A body row given with its text (a script's "text" column) and no
 * file gets a file of that text, and its row's URI as its message_body_uri; a body the messaging
 * service stores keeps its file's text in its row.
 */
package stubs.companion;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class MessageBodies {
    static final String TABLE = "messagebody";

    private MessageBodies() {
    }

    /** A new body row without a file is read at its own URI. */
    static void inserted(Context context, Uri row, ContentValues values) {
        if (TABLE.equals(TableProvider.table(row)) && values.getAsString("message_body_uri") == null
                && values.getAsString("text") != null) {
            ContentValues file = new ContentValues();
            file.put("message_body_uri", row.toString());
            TableProvider.db.update(TableProvider.quote(TABLE), file, "_id = ?", new String[]{row.getLastPathSegment()});
        }
    }

    /** The text of the body file at URI (kept in its row's "text" column too), or null. */
    static String text(Context context, String uri) {
        if (uri == null) {
            return null;
        }
        try (java.io.InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The body file a URI names; a row's text is its file until the app writes one. */
    static ParcelFileDescriptor open(Context context, Uri uri, String mode) throws FileNotFoundException {
        if (!TABLE.equals(uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0))) {
            throw new FileNotFoundException(uri.toString());
        }
        // one file a path ("messagebody/1" and "messagebody/1/<millis>" are two files)
        File file = new File(context.getDir("companion_bodies", Context.MODE_PRIVATE), String.join("_", uri.getPathSegments()));
        if (!file.exists() && uri.getPathSegments().size() == 2) {
            try (Cursor c = TableProvider.db.query(TableProvider.quote(TABLE), new String[]{"text"}, "_id = ?",
                    new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null);
                 FileOutputStream out = new FileOutputStream(file)) {
                if (c.moveToFirst() && c.getString(0) != null) {
                    out.write(c.getString(0).getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException | RuntimeException e) {
                throw new FileNotFoundException(uri + ": " + e);
            }
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
