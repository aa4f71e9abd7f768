package provider;

import android.net.Uri;

/**
 * Class containing functionality common to all the ProvideUris classes.
 */
public abstract class ProviderUris {

    /**
     * Replaces the authority in the specified URI with the specified authority.
     *
     * @param baseUri   The URI to replace the authority.
     * @param authority The new authority.
     * @return The new URI
     */
    public static Uri withAuthority(Uri baseUri, String authority) {
        // Only the authority changes; scheme, path, query and fragment carry over, and baseUri
        // itself is left as is because Uri is immutable.
        return baseUri.buildUpon().authority(authority).build();
    }
}
