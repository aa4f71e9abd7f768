/*
 * Fixed column lists and selection strings for content resolver queries on the call log and on
 * unified item rows; a caller passes one array as the projection, and each selection string
 * expects selectionArgs in the order its placeholders appear.
 */
package provider;

import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.Data;

/**
 * CallLogProjections provides content resolver projections for use when interfacing with the call
 * log data.
 */

public final class CallLogProjections {
    /**
     * Appends a "group" path segment to the platform Calls.CONTENT_URI.
     */
    public static final Uri CALL_GROUP_URI = Uri.withAppendedPath(CallLog.Calls.CONTENT_URI, "group");

    /**
     * Platform Calls constants plus a literal "subscription_id" column; the array order fixes each
     * column's cursor index.
     */
    public static final String[] CALL_LOG_PROJECTION = new String[]{
            Calls._ID,
            Calls.NUMBER,
            "subscription_id",
            Calls.TYPE,
            Calls.DATE,
            Calls.DURATION,
            Calls.FEATURES,
            Calls.NUMBER_PRESENTATION,
            Calls.NEW
    };

    /**
     * Aliasing duid as _id gives the cursor the _id column that platform cursor adapters require.
     */
    public static final String[] GROUP_PROJECTION = new String[]{
            "duid AS _id",
            "timestamp",
            "state",
            "system_extras"
    };

    public static final String[] MESSAGE_PROJECTION = new String[]{
            "duid AS _id",
            "account_id",
            "mime_type",
            "timestamp",
            "uri",
            "state",
            "primary_text",
            "secondary_text",
            "tertiary_text",
            "system_extras"
    };

    /**
     * Compared with MESSAGE_PROJECTION this drops account_id and mime_type and adds primary_count
     * and secondary_count.
     */
    public static final String[] MESSAGE_COUNT_PROJECTION = new String[]{
            "duid AS _id",
            "timestamp",
            "uri",
            "state",
            "primary_text",
            "secondary_text",
            "tertiary_text",
            "primary_count",
            "secondary_count",
            "system_extras"
    };

    public static final String[] FROM_ENTITY_PROJECTION = new String[]{
            "from_entity_uri"
    };

    public static final String[] TO_ENTITY_PROJECTION = new String[]{
            "to_entity_uri"
    };

    public static final String[] CONTACT_PROJECTION = new String[]{
            "_id",
            "display_name",
            "type",
            "label",
            "photo_thumb_uri"
    };

    public static final String[] CONTACT_DATA_PROJECTION = new String[]{
            Data.DATA1,
            Data.DATA2,
            Data.DATA3
    };

    /**
     * Each selection needs one selectionArg per placeholder, in order; here that is account id,
     * mime type, then duid.
     */
    public static final String SELECT_DUID_SELECTION = String.format("%s =? and %s =? and %s =?", "account_id", "mime_type", "duid");
    public static final String SELECT_URI_SELECTION = String.format("%s =? and %s =? and %s =?", "account_id", "mime_type", "uri");
    public static final String SELECT_MIME_URI_SELECTION = String.format("%s =? and %s =?", "mime_type", "uri");
    /**
     * Ends at "IN " with no list, so the caller must append a parenthesised placeholder list such
     * as "(?,?)" and supply account id, mime type, then one argument per uri.
     */
    public static final String SELECT_ACCOUNT_URI_IN_SELECTION = String.format("%s =? and %s =? and %s IN ", "account_id", "mime_type", "uri");

}
