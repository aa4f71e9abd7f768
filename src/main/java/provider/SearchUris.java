package provider;

import android.net.Uri;

/**
 * A class containing static Uri values for to access the search provider.
 */
public final class SearchUris extends ProviderUris {
    /**
     * Its authority differs from the one withSearchAuthority sets, and the trailing slash is part
     * of the path.
     */
    public static final Uri REMOTE_SEARCH_URI = Uri.parse("content://com.garrobex.hub/remotesearch/");

    /**
     * Replaces the authority in the specified URI with the search authority.
     *
     * @param baseUri The URI.
     * @return The new URI with the correct authority.
     *
     */
    public static Uri withSearchAuthority(Uri baseUri) {
        // Same as withAuthority with a fixed authority; path and query carry over.
        return baseUri.buildUpon().authority("com.garrobex.unified.search.provider").build();
    }
}
