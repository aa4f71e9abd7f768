/*
 * Describes the folder table on the message provider authority, in the same shape as the category
 * contract: content, notifier and sync-adapter-flagged URIs plus column lists for normal reads,
 * full reads and updates.
 */
package provider;

import android.net.Uri;
import android.provider.BaseColumns;

import app.data.UriBuilders;

public class FolderContract {

    public static final String AUTHORITY = AttachmentContract2.AUTHORITY;

    public static final class Folder implements BaseColumns {

        /**
         * scheme is Uri.scheme://Uri.AUTHORITY/Uri.PATH
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + "folder");
        public static final Uri NOTIFIER_CONTENT_URI = Uri.parse("content://com.garrobex.message.notifier/" + "folder");
        /**
         * Derived from CONTENT_URI, so it must stay declared after it; static fields initialise
         * top to bottom.
         */
        public static final Uri NOTIFY_URI = UriBuilders.withSyncAdapterFlag(CONTENT_URI, true);

        /**
         * Twelve columns; the trailing comma after the last entry is legal in a Java array
         * initialiser.
         */
        public static final String[] PROJECTION = new String[]{
                _ID,
                "entity_uri",
                "mime_type",
                "account_id",
                "parent_entity_uri",
                "name",
                "description",
                "type",
                "state",
                "capabilities",
                "remote_id",
                "parent_remote_id",
        };

        /**
         * Starts with PROJECTION's twelve columns in the same order, then adds sync1 to sync5,
         * dirty, deleted, sync_enabled and three timestamp columns, 23 in all.
         */
        public static final String[] FULL_PROJECTION = new String[]{
                _ID,
                "entity_uri",
                "mime_type",
                "account_id",
                "parent_entity_uri",
                "name",
                "description",
                "type",
                "state",
                "capabilities",
                "remote_id",
                "parent_remote_id",
                "sync1",
                "sync2",
                "sync3",
                "sync4",
                "sync5",
                "dirty",
                "deleted",
                "creation_timestamp",
                "last_sync_timestamp",
                "sync_enabled",
                "sync_on_demand_invoked_timestamp"
        };

        public static final String[] UPDATE_PROJECTION = new String[]{
                "account_id",
                "name"
        };
    }

}
