package stubs.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's Contacts provider (ContactsContract), which Robolectric lacks: this keeps the rows inserted at
 * Data.CONTENT_URI (a "directory" value puts one in a remote directory) and at Directory.CONTENT_URI,
 * and answers the Uris the app reads: email lookup and filter (rows whose address or name hold the
 * last segment, in the directory asked), one data row by id, a contact's entities by lookup key,
 * the directories.
 */
public class ContactsRowsProvider extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();
    private final List<ContentValues> directories = new ArrayList<>();

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> path = uri.getPathSegments();
        String directory = uri.getQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY);
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : path.get(0).equals("directories") ? directories : rows) {
            boolean match;
            if (path.get(0).equals("directories")) {
                match = true;
            } else if (path.size() > 2 && path.get(1).equals("emails")) {
                String text = uri.getLastPathSegment().toLowerCase();
                match = String.valueOf(directory == null ? 0 : directory).equals(row.getAsString("directory"))
                        && (row.getAsString(Email.ADDRESS).contains(text)
                        || row.getAsString(ContactsContract.Contacts.DISPLAY_NAME).toLowerCase().contains(text));
            } else if (path.contains("lookup")) {
                match = path.get(path.indexOf("lookup") + 1).equals(row.getAsString(Email.LOOKUP_KEY));
            } else {
                match = uri.getLastPathSegment().equals(row.getAsString(Email._ID));
            }
            if (match) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> table = uri.getPathSegments().get(0).equals("directories") ? directories : rows;
        if (table == rows) {
            values.put(Email._ID, rows.size() + 1);
            values.put(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            if (!values.containsKey("directory")) {
                values.put("directory", 0);
            }
        }
        table.add(values);
        return Uri.withAppendedPath(uri, String.valueOf(table.size()));
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
