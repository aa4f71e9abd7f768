/*
 * Column names shared by item queries: PROJECTION lists thirteen item columns, and
 * MINIMAL_PROJECTION repeats its first four for queries that need only those.
 */
package provider;

import android.provider.BaseColumns;

/**
 * Interface defining some common columns for items.
 */
public interface ItemColumns extends BaseColumns {

    public static final String[] PROJECTION = {_ID, "account_id", "mime_type", "duid", "uri", "primary_text", "secondary_text", "tertiary_text", "timestamp", "state", "group_id", "primary_count", "secondary_count"};

    public static final String[] MINIMAL_PROJECTION = {_ID, "account_id", "mime_type", "duid"};

}
