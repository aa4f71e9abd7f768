package provider;

import android.net.Uri;

/**
 * The data graph URI helpers under the name some callers use; see DataGraphUris.
 */
public final class UriUtils {

    private UriUtils() {
    }

    public static Uri withDataGraphAuthority(Uri baseUri) {
        return DataGraphUris.withDataGraphAuthority(baseUri);
    }

    public static Uri withQueryMode(Uri baseUri, int queryMode) {
        return DataGraphUris.withQueryMode(baseUri, queryMode);
    }
}
