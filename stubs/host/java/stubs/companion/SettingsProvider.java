/*
 * Stand-in for the companion's settings provider (content://com.garrobex.settings.provider/STORE)
 * that app.prefs.PreferenceStore reads and writes: rows (section, name, value) in the table store;
 * each change is announced as STORE#name, the form the app's observers read the key from.
 */
package stubs.companion;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class SettingsProvider extends TableProvider {
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = super.insert(uri, values);
        notifyKeys(uri, List.of(String.valueOf(values.getAsString("name"))));
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<String> names = names(uri, selection, args);
        int count = super.update(uri, values, selection, args);
        notifyKeys(uri, count > 0 ? names : List.of());
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<String> names = names(uri, selection, args);
        int count = super.delete(uri, selection, args);
        notifyKeys(uri, count > 0 ? names : List.of());
        return count;
    }

    @Override
    void notifyChange(Uri uri) {
        // announced per key by notifyKeys
    }

    private List<String> names(Uri uri, String selection, String[] args) {
        List<String> names = new ArrayList<>();
        try (Cursor c = query(uri, new String[]{"name"}, selection, args, null)) {
            while (c != null && c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    private void notifyKeys(Uri uri, List<String> names) {
        for (String name : names) {
            getContext().getContentResolver().notifyChange(uri.buildUpon().fragment(name).build(), null);
        }
    }
}
