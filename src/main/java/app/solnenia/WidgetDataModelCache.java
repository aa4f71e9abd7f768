/*
 * Serves widget rows as ContentEntry objects built on demand from the current cursor and kept in
 * an LRU cache of up to 256 positions. On a miss, getRow falls through to create, which moves the
 * cursor to that position and builds the entry. setCursor clears the cache, closes the cursor it
 * replaces and records the new row count, which getCount then returns.
 */
package app.solnenia;

import android.content.Context;
import android.database.Cursor;
import android.util.LruCache;

import com.google.common.base.Preconditions;

import app.log.Logger;

import model.widget.ContentEntry;

public class WidgetDataModelCache {

    private final Context context;
    private final LruCache<Integer, ContentEntry> rowCache;
    private Cursor cursor = null;
    private int count = 0;

    public WidgetDataModelCache(Context aContext) {
        super();
        Preconditions.checkNotNull(aContext);
        context = aContext;

        rowCache = new LruCache<Integer, ContentEntry>(256) {
            @Override
            protected ContentEntry create(Integer position) {
                // Returns null when there is no usable cursor or the position is out of range;
                // LruCache does not store null results, so a later getRow tries again.
                if (cursor == null) {
                    Logger.warn("WidgetDataModelCache", "create(%d): Cursor is null", position);
                } else if (cursor.isClosed()) {
                    Logger.warn("WidgetDataModelCache", "create(%d): Cursor is closed", position);
                } else if (cursor.moveToPosition(position)) {
                    return ContentEntry.CREATOR.createFromCursor(context, cursor);
                } else {
                    Logger.warn("WidgetDataModelCache", "create(%d): Unable to find position, count=%d", position, cursor.getCount());
                }
                return null;
            }
        };
    }

    public ContentEntry getRow(int position) {
        return rowCache.get(position);
    }

    public void setCursor(Cursor aCursor) {
        synchronized (rowCache) {
            // Evicting before swapping cursors keeps entries built from the old cursor from being
            // served by position against the new one.
            rowCache.evictAll();
            if (cursor != null && ! cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
            cursor = aCursor;
            // A null or closed cursor counts as zero rows.
            if (cursor == null || cursor.isClosed()) {
                count = 0;
            } else {
                count = cursor.getCount();
            }
        }
    }

    public int getCount() {
        return count;
    }
}
