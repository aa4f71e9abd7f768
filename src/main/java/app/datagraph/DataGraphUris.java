/*
 * Defines the content URIs of the data-graph provider and the column projections used to query its
 * entity and link tables. All four URIs share one authority and differ only in their last path
 * segment.
 */
package app.datagraph;

import android.net.Uri;

import app.log.ArrayUtils;

public class DataGraphUris {
    public static final Uri ENTITY_URI = Uri.parse("content://com.garrobex.datagraph.provider/entity");
    public static final Uri LINK_URI = Uri.parse("content://com.garrobex.datagraph.provider/link");
    public static final Uri ENTITY_W_SEP_URI = Uri.parse("content://com.garrobex.datagraph.provider/entity_w_sep");
    public static final Uri LINKED_ENTITY_URI = Uri.parse("content://com.garrobex.datagraph.provider/linked_entity");

    public interface Columns {
        /**
         * Interface fields are implicitly static and final, so these arrays act as shared
         * constants.
         */
        String[] ENTITY_PROJECTION = new String[]{
                "_id",
                "account_id",
                "mime_type",
                "duid",
                "uri",
                "primary_text",
                "secondary_text",
                "tertiary_text",
                "timestamp",
                "state",
                "group_id",
                "primary_count",
                "secondary_count",
                "timestamp_override",
                "system_state",
                "system_extras",
                "priority_state",
                "categories"
        };

        /**
         * The same columns as ENTITY_PROJECTION in the same order, except for categories.
         */
        String[] LINK_PROJECTION = new String[]{
                "_id",
                "account_id",
                "mime_type",
                "duid",
                "uri",
                "primary_text",
                "secondary_text",
                "tertiary_text",
                "timestamp",
                "state",
                "group_id",
                "primary_count",
                "secondary_count",
                "timestamp_override",
                "system_state",
                "system_extras",
                "priority_state",
        };

        /**
         * Built from ENTITY_PROJECTION and a one-element array holding sender_id. It must stay
         * below ENTITY_PROJECTION, because interface fields are initialised in textual order and
         * an earlier position would read it as null.
         */
        String[] ENTITY_PROJECTION_WITH_SENDER =
                ArrayUtils.concat(Columns.ENTITY_PROJECTION, new String[][]{{
                        "sender_id"}});
    }
}
