package provider;

import android.net.Uri;

/**
 * A class containing static URI values for the settings provider.
 */
public final class SettingsUris extends ProviderUris {

    /**
     * Sets the authority to the settings authority.
     *
     * @param baseUri The URI to replace the authority on.
     * @return The new URI
     */
    public static Uri withSettingsAuthority(Uri baseUri) {
        // Same as withAuthority with a fixed authority; path and query carry over.
        return baseUri.buildUpon().authority("com.garrobex.unified.settings.provider").build();
    }
}
