/*
 * Stand-in for the companion's Menu Service provider (content://com.garrobex.menu.service): keeps
 * the menu providers that app/menu2/MenuRegistry registers (mimetype, isowner, provideruri) and
 * answers the menu client's query for the providers of one mime type.
 */
package stubs.companion;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class MenuServiceProvider extends TableProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The menu client passes the mime type as the only argument, with no selection.
        if ("providers".equals(table(uri)) && selection == null && args != null && args.length == 1) {
            selection = "mimetype = ?";
        }
        return super.query(uri, projection, selection, args, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A provider registered again for the same mime type replaces its earlier entry.
        if ("providers".equals(table(uri))) {
            super.delete(uri, "mimetype = ? AND provideruri = ?",
                    new String[]{values.getAsString("mimetype"), values.getAsString("provideruri")});
        }
        return super.insert(uri, values);
    }
}
