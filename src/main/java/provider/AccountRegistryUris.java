package provider;

import android.net.Uri;

/**
 * A class containing static Uri values for to access the account registry.
 */
public final class AccountRegistryUris extends ProviderUris {
    /**
     * Kept private; callers reach it only through withAccountRegistryAuthority.
     */
    private static final String AUTHORITY = "com.garrobex.unified.account.registry";

    /**
     * Replaces the authority in the specified URI with the account registry
     * authority.
     *
     * @param baseUri The URI.
     * @return The new URI with the correct authority.
     *
     */
    public static Uri withAccountRegistryAuthority(Uri baseUri) {
        // Only the authority is swapped; path and query carry over.
        return baseUri.buildUpon().authority(AUTHORITY).build();
    }
}
