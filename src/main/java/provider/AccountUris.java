package provider;

import android.net.Uri;

/**
 * A class containing account specific Uri information.
 */
public final class AccountUris extends ProviderUris {

    /**
     * Updates the authority for a specific URI to the account authority.
     *
     * @param baseUri The Uri to replace the authority.
     * @return The new Uri with account authority set.
     */
    public static Uri withAccountAuthority(Uri baseUri) {
        // Same as withAuthority with a fixed authority; path and query carry over.
        return baseUri.buildUpon().authority("com.garrobex.unified.account.provider").build();
    }
}
