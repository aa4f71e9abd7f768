/*
 * Watches a content query through the platform loader framework and reports how its result set
 * changes from one load to the next. startLoader starts the loader once, using arguments from the
 * subclass. onCreateLoader builds a plain or profile-aware CursorLoader from those arguments.
 * onLoadFinished passes the first result to onInitialLoad and each later one to compareCursors,
 * which diffs it row by row against the previous snapshot. The snapshot is an in-memory copy taken
 * after each load, and clearCursor drops it so the next result counts as initial again.
 */
package app.query;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.database.MatrixCursor;
import android.os.Bundle;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.profile.ProfileValue;

import app.log.Logger;

import app.profile2.ProfileCursorLoader;

import data.query.ContentQueryBuilder;

public abstract class CursorWatcher implements LoaderManager.LoaderCallbacks<Cursor> {

    private int loaderId;
    protected Context context;
    protected Cursor cursor;
    protected boolean loaderStarted = false;
    protected boolean changed = false;
    /**
     * Columns the CursorJoiner matches rows on; both the old and the new result must be sorted
     * ascending by them for the row diff to be correct.
     */
    private final String[] joinColumns;
    /**
     * May hold no delegate; the loader is only started or stopped while it has one.
     */
    private NullableLoaderManager loaderManager;

    public CursorWatcher(int aLoaderId, Context aContext, NullableLoaderManager aLoaderManager, String[] aJoinColumns) {
        loaderId = aLoaderId;
        context = aContext;
        joinColumns = aJoinColumns;
        loaderManager = aLoaderManager;
    }

    public void startLoader() {
        // loaderStarted keeps a second call from registering again; without a delegate nothing
        // happens and loaderStarted stays false, so a later call can still start the loader.
        if (! loaderStarted && loaderManager != null && loaderManager.hasDelegate()) {
            final Bundle args = createLoaderArgs();
            loaderManager.initLoader(loaderId, args, this);
            loaderStarted = true;
        }
    }

    public void stopLoader() {
        if (loaderStarted && loaderManager != null && loaderManager.hasDelegate()) {
            loaderManager.destroyLoader(loaderId);
            loaderStarted = false;
        }
    }

    protected abstract Bundle createLoaderArgs();

    public void clearCursor() {
        stopLoader();
        changed = false;
        // With cursor null, the next onLoadFinished takes the onInitialLoad path instead of
        // diffing.
        cursor = null;
    }

    public void restart() {
        clearCursor();
        startLoader();
    }

    @Override
    public CursorLoader onCreateLoader(int id, Bundle args) {

        ProfileValue profileValue = null;
        // An empty builder gives the default query used when args carry no "query" entry.
        ContentQuery query = new ContentQueryBuilder().build();

        if (args != null ) {
            if (args.containsKey("query")) {
                query = args.getParcelable("query");
            }
            if (args.containsKey("profile_value")) {
                profileValue = args.getParcelable("profile_value");
            }
        }

        // A "profile_value" argument switches to ProfileCursorLoader with the same query parts.
        if (profileValue != null) {
            return new ProfileCursorLoader(context, profileValue,
                    query.getUri(), query.getProjection(), query.getSelection(), query.getSelectionArgs(), query.getSortOrder());
        }

        return new CursorLoader(context, query.getUri(), query.getProjection(), query.getSelection(), query.getSelectionArgs(), query.getSortOrder());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor updated) {

        // A null result is logged and dropped, leaving the previous snapshot in place for the next
        // diff.
        if (updated == null) {
            Logger.error("CursorWatcher", "Received null cursor from loader id(): %d", loader.getId());
            return;
        }

        updated.moveToFirst();
        if (cursor == null) {
            // Only the initial load sets changed, from the value onInitialLoad returns.
            this.changed = onInitialLoad(loader.getId(), updated);
        } else {
            compareCursors(cursor, updated);
        }

        // A MatrixCursor copy is kept so the next comparison reads rows held here rather than the
        // loader's cursor; copying leaves updated moved past its last row.
        cursor = copyCursor(updated);
    }

    protected void compareCursors(Cursor currentCursor, Cursor updatedCursor) {
        // LEFT rows exist only in the old snapshot, RIGHT rows only in the new result, and BOTH
        // rows in both; each callback gets the cursor that holds the row, positioned on it. BOTH
        // fires for every matching row, whether its values changed or not.
        CursorJoiner cursorJoiner = new CursorJoiner(currentCursor, joinColumns, updatedCursor, joinColumns);
        for (CursorJoiner.Result joinerResult : cursorJoiner) {
            switch(joinerResult) {
                case LEFT:
                    onRowRemoved(currentCursor);
                    break;
                case RIGHT:
                    onRowAdded(updatedCursor);
                    break;
                case BOTH:
                    onRowUpdated(updatedCursor);
                    break;
            }
        }
    }

    protected abstract boolean onInitialLoad(int aLoaderId, Cursor cursor);

    protected abstract void onRowAdded(Cursor updated);

    protected abstract void onRowUpdated(Cursor updated);

    protected abstract void onRowRemoved(Cursor current);

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Values are copied by each column's declared type, with the row count as the initial
     * capacity; null cells fall to the default branch, where getString yields null. An empty
     * cursor gives an empty copy with the same columns, and null gives null.
     */
    public static MatrixCursor copyCursor(Cursor csr) {
        if (csr == null) {
            return null;
        }
        final String[] names = csr.getColumnNames();
        final MatrixCursor clone = new MatrixCursor(names, csr.getCount());
        if (csr.moveToFirst()) {
            do {
                final MatrixCursor.RowBuilder rb = clone.newRow();
                for (String n : names) {
                    final int columnIndex = csr.getColumnIndex(n);
                    switch (csr.getType(columnIndex)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            rb.add(csr.getLong(columnIndex));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            rb.add(csr.getDouble(columnIndex));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            rb.add(csr.getString(columnIndex));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            rb.add(csr.getBlob(columnIndex));
                            break;
                        default:
                            rb.add(csr.getString(columnIndex));
                    }
                }
            } while (csr.moveToNext());
        }
        return clone;
    }
}
