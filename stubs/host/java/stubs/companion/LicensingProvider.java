/*
 * Stand-in for the companion's licensing service (content://com.garrobex.licensing.service): it
 * refuses every licence query.
 */
package stubs.companion;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class LicensingProvider extends ContentProvider {
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        throw new SecurityException("licensing service: no licence for " + arg);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        throw new SecurityException("licensing service: refused");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new SecurityException("licensing service: refused");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new SecurityException("licensing service: refused");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new SecurityException("licensing service: refused");
    }
}
