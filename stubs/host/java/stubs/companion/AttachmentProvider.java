/*
 * Stand-in for the companion's attachment provider (content://com.garrobex.attachment.provider):
 * keeps the attachment files the app writes and reads ("ACCOUNT/NAME/RAW", "TMP_NAME") as files
 * of the stand-in, and answers their OpenableColumns (display name, size). An insert stores a file
 * the companion has downloaded: its "data" text as the file's bytes.
 */
package stubs.companion;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class AttachmentProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    private File file(Uri uri) {
        File dir = new File(getContext().getCacheDir(), "companion-attachments");
        dir.mkdirs();
        return new File(dir, String.join("_", uri.getPathSegments()));
    }

    /** The name the app gave: the NAME of "ACCOUNT/NAME/...", or a TMP_ name without its prefix. */
    private static String displayName(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 1) {
            return segments.get(1);
        }
        return segments.isEmpty() ? null : segments.get(0).replaceFirst("^TMP_(-?\\d+_\\d+_)?", "");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        File file = file(uri);
        if (!file.exists()) {
            return null;
        }
        String[] columns = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : columns) {
            row.add(OpenableColumns.SIZE.equals(column) ? (Object) file.length()
                    : OpenableColumns.DISPLAY_NAME.equals(column) ? displayName(uri) : null);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return file(uri).delete() ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        String name = displayName(uri);
        String extension = name == null ? "" : MimeTypeMap.getFileExtensionFromUrl(name.replace(' ', '_'));
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try (OutputStream out = new FileOutputStream(file(uri))) {
            out.write(values.getAsString("data").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
