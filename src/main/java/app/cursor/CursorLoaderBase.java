package app.cursor;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Loads a query into a CursorResult in the background and reloads it when the data changes.
 */
public abstract class CursorLoaderBase<T> extends AsyncTaskLoader<CursorResult<T>> {
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private final Uri uri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String sortOrder;
    private CursorResult<T> result;

    protected CursorLoaderBase(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, CursorCreator<T> creator) {
        super(context);
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    protected abstract CursorResult<T> createResult(Cursor cursor);

    @Override
    public CursorResult<T> loadInBackground() {
        Cursor cursor = getContext().getContentResolver().query(uri, projection, selection,
                selectionArgs, sortOrder);
        if (cursor == null) {
            return null;
        }
        cursor.getCount();
        cursor.registerContentObserver(observer);
        return createResult(cursor);
    }

    @Override
    public void deliverResult(CursorResult<T> data) {
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        CursorResult<T> old = result;
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (old != null && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(CursorResult<T> data) {
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (result != null && !result.isClosed()) {
            result.close();
        }
        result = null;
    }
}
