package app.data;

import android.content.ContentUris;
import android.net.Uri;

/**
 * Utility builder methods for Uris.
 */
public final class UriBuilders {

    /**
     * ID only projection for a query
     */
    public static final String[] PROJECTION_ID = new String[]{
            "_id"
    };

    /**
     * Return the passed in Uri with the "CALLER_IS_SYNCADAPTER" query parameter set,
     * or cleared.
     *
     * @param uri             the target Uri.
     * @param callerIsSyncAdapter true if the sync adapter flag should be set.
     * @return a Uri with the appropriate Query parameter set.
     */
    public static Uri withSyncAdapterFlag(final Uri uri, final boolean callerIsSyncAdapter) {
        return uri.buildUpon().appendQueryParameter("caller_is_syncadapter",
                callerIsSyncAdapter ? "true" : "false").build();
    }

    /**
     * Return the passed in Uri, appending the specified id, with the "CALLER_IS_SYNCADAPTER" query parameter set, or cleared.
     *
     * @param uri             the target Uri.
     * @param id              the id to append.
     * @param callerIsSyncAdapter true if the sync adapter flag should be set.
     * @return a Uri with the appropriate id and Query parameter set.
     */
    public static Uri withIdAndSyncAdapterFlag(final Uri uri, final long id, final boolean callerIsSyncAdapter) {
        return ContentUris.appendId(uri.buildUpon(), id).appendQueryParameter("caller_is_syncadapter",
                callerIsSyncAdapter ? "true" : "false").build();
    }

}
