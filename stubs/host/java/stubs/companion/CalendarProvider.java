/*
 * Stand-in for the companion's calendar provider (content://com.garrobex.unified.calendar.provider):
 * event instances are the rows of table "instances" in the shared store (inserted under any
 * instances/... path); the CalendarContract.Instances path instances/when/BEGIN/END answers the
 * instances overlapping that window that match the selection given. Other paths (eventattachment)
 * are plain tables of the store.
 */
package stubs.companion;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalendarProvider extends TableProvider {
    private static final String INSTANCES = "instances";

    @Override
    public boolean onCreate() {
        // Times, ids and flags are numbers, so the window and the app's text arguments compare as numbers.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + INSTANCES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " event_id INTEGER, calendar_id INTEGER, displayColor INTEGER, begin INTEGER, end INTEGER,"
                + " allDay INTEGER, availability INTEGER, visible INTEGER, selfAttendeeStatus INTEGER)");
        return true;
    }

    private Uri instances(Uri uri) {
        return uri.buildUpon().path(INSTANCES).clearQuery().build();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() != 4 || !INSTANCES.equals(path.get(0)) || !"when".equals(path.get(1))) {
            return super.query(uri, projection, selection, args, sortOrder);
        }
        String where = "begin <= ? AND end >= ?";
        List<String> bind = new ArrayList<>(Arrays.asList(path.get(3), path.get(2)));
        if (selection != null && !selection.isEmpty()) {
            where += " AND (" + selection + ")";
            bind.addAll(Arrays.asList(args == null ? new String[0] : args));
        }
        return super.query(instances(uri), projection, where, bind.toArray(new String[0]), sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> path = uri.getPathSegments();
        return super.insert(!path.isEmpty() && INSTANCES.equals(path.get(0)) ? instances(uri) : uri, values);
    }
}
