/*
 * Handles the "fetch more" row of a remote search list. onItemLoaded reads each loaded cursor's
 * mime_type column; for the fetch-more type it either reports remote search as unavailable or
 * calls the listener given to the constructor, and passes every other cursor to the superclass.
 * getFetchMoreFilter matches that same mime type. The accept-all and unfiltered filters accept
 * every row and are created on first use, then reused.
 */
package ixtevex;

import android.content.Context;
import android.database.Cursor;

import com.garrobex.hub.perspective.PerspectiveView;
import com.garrobex.hub.ui.list.ItemListUIDelegate;

import app.list.item.ItemListController;
import app.log.AccountUtils;
import app.util.AbstractPredicate;

/**
 * List delegate that handles the remote search "fetch more" item.
 */
public class RemoteSearchListDelegate extends ItemListUIDelegate {

    public interface FetchMoreListener {
        /**
         * Called when the user has clicked/selected the "Fetch More" item in the list.
         */
        void onFetchMoreRequested();

    }

    private FetchMoreListener fetchMoreListener;
    private AbstractPredicate<Cursor> acceptAllFilter;
    private AbstractPredicate<Cursor> unfilteredFilter;

    /**
     * The listener is stored as given; onItemLoaded calls it without a null check when remote
     * search is allowed.
     */
    public RemoteSearchListDelegate(Context context, ItemListController list, PerspectiveView view, FetchMoreListener listener) {
        super(context, list, view);
        fetchMoreListener = listener;
    }

    @Override
    public AbstractPredicate<Cursor> getAcceptAllFilter() {
        // Accepts every item, including the fetch-more item.
        if (acceptAllFilter == null) {
            acceptAllFilter = new AbstractPredicate<Cursor>() {
                @Override
                public boolean test(Cursor cursor) {
                    return true;
                }
            };
        }
        return acceptAllFilter;
    }

    @Override
    public void onItemLoaded(Object item) {
        // Items that are not Cursors are ignored and never reach the superclass.
        if (item instanceof Cursor) {
            Cursor cursor = (Cursor) item;
            // Expects a mime_type column with a non-null value, since equals is called on the
            // result.
            String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
            if (mimeType.equals("vnd.android.cursor.item/vnd.bb.remote-search-fetch-more")) {
                // Call the listener if the user clicks the "Load More" item
                if (!AccountUtils.canSearchRemotely(context)) {
                    onRemoteSearchUnavailable();
                } else {
                    fetchMoreListener.onFetchMoreRequested();
                }
            } else {
                super.onItemLoaded(item);
            }
        }
    }

    @Override
    protected AbstractPredicate<Cursor> getFetchMoreFilter() {

        // Unlike the other two filters, a new predicate is created on every call.
        return new AbstractPredicate<Cursor>() {
            @Override
            public boolean test(Cursor cursor) {
                String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
                return mimeType.equals("vnd.android.cursor.item/vnd.bb.remote-search-fetch-more");
            }
        };
    }

    @Override
    public AbstractPredicate<Cursor> getUnfilteredFilter() {
        if (unfilteredFilter == null) {
            unfilteredFilter = new AbstractPredicate<Cursor>() {
                @Override
                public boolean test(Cursor cursor) {
                    return true;
                }
            };
        }
        return unfilteredFilter;
    }

}
