package provider;

import android.net.Uri;

/**
 * A class containing message specific Uri information.
 */
public final class MessageUris extends ProviderUris {

    /**
     * Replaces the authority in the specified URI with the message authority.
     *
     * @param baseUri The URI to replace the authority.
     * @return The new URI
     */
    public static Uri withMessageAuthority(Uri baseUri) {
        // Same as withAuthority with a fixed authority; path and query carry over.
        return baseUri.buildUpon().authority("com.garrobex.unified.message.provider").build();
    }
}
