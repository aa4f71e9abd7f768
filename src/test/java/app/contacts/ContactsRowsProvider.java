package app.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;

import java.util.ArrayList;
import java.util.List;

/**
 * The platform Contacts provider is not in Robolectric: this keeps the email rows inserted at
 * Data.CONTENT_URI and answers the email lookup and filter Uris with the rows whose address or
 * name hold the last path segment.
 */
public class ContactsRowsProvider extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String text = uri.getLastPathSegment().toLowerCase();
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            String address = row.getAsString(Email.ADDRESS), name = row.getAsString(Email.DISPLAY_NAME);
            if (uri.getPath().startsWith("/data/emails/") && (address.contains(text) || name.toLowerCase().contains(text))) {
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
        values.put(Email._ID, rows.size() + 1);
        values.put(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        rows.add(values);
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
