package property.uri;

import android.net.Uri;

/**
 * Property table URI: BaseContract.BASE_URI with the path segment "property" appended.
 */
public final class PropertyContract {

    /**
     * URI to access the property table.
     */
    public static final Uri PROPERTY_URI = BaseContract.BASE_URI.buildUpon().appendPath("property").build();
}
