package provider;

import android.net.Uri;

/**
 * A class containing static Uri values for to access the data graph provider.
 */
public final class DataGraphUris extends ProviderUris {

    /**
     * Appends the query mode parameter to the specified URI.
     *
     * @param baseUri  baseUri The URI to append the query mode to.
     * @param queryMode queryMode
     * @return The new URI
     */
    public static Uri withQueryMode(Uri baseUri, int queryMode) {
        // Appends rather than replaces, so an existing queryMode stays and a second one is added.
        // A queryMode of 2 adds "queryMode=2".
        return baseUri.buildUpon().appendQueryParameter("queryMode", Integer.toString(queryMode)).build();
    }

    /**
     * Sets the authority on the specified URI to the data graph authority.
     * @param baseUri The URI to replace the authority.
     * @return The new URI
     */
    public static Uri withDataGraphAuthority(Uri baseUri) {
        // Same as withAuthority with a fixed authority; path and query carry over.
        return baseUri.buildUpon().authority("com.garrobex.unified.datagraph.provider").build();
    }
}
