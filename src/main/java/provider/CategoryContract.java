/*
 * Describes the category table on the message provider authority: a content URI, a separate
 * notifier URI, a sync-adapter-flagged URI derived from the content URI, and three column lists
 * for normal reads, full reads and updates.
 */
package provider;

import android.net.Uri;
import android.provider.BaseColumns;

import app.data.UriBuilders;

public class CategoryContract {

    /**
     * Shares the message provider's authority, so category URIs resolve to that provider.
     */
    public static final String AUTHORITY = AttachmentContract2.AUTHORITY;

    public static final class Category implements BaseColumns {

        /**
         * scheme is Uri.scheme://Uri.AUTHORITY/Uri.PATH
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + "category");
        /**
         * Uses its own notifier authority rather than AUTHORITY.
         */
        public static final Uri NOTIFIER_CONTENT_URI = Uri.parse("content://com.garrobex.message.notifier/" + "category");
        /**
         * Static fields initialise in textual order, so this must stay below CONTENT_URI, which it
         * reads.
         */
        public static final Uri NOTIFY_URI = UriBuilders.withSyncAdapterFlag(CONTENT_URI, true);

        public static final String[] PROJECTION = new String[]{
                _ID,
                "account_id",
                "name",
                "color",
                "lastSessionUsed",
                "lastTimeUsed",
                "lastTimeUsedCalendar",
                "lastTimeUsedContacts",
                "lastTimeUsedJournal",
                "lastTimeUsedMail",
                "lastTimeUsedNotes",
                "lastTimeUsedTasks",
                "usageCount",
                "remote_id"
        };

        /**
         * Keeps PROJECTION's fourteen columns in the same order, then appends sync1 to sync5,
         * dirty and deleted, so the indexes of shared columns match between the two.
         */
        public static final String[] FULL_PROJECTION = new String[]{
                _ID,
                "account_id",
                "name",
                "color",
                "lastSessionUsed",
                "lastTimeUsed",
                "lastTimeUsedCalendar",
                "lastTimeUsedContacts",
                "lastTimeUsedJournal",
                "lastTimeUsedMail",
                "lastTimeUsedNotes",
                "lastTimeUsedTasks",
                "usageCount",
                "remote_id",
                "sync1",
                "sync2",
                "sync3",
                "sync4",
                "sync5",
                "dirty",
                "deleted"
        };

        public static final String[] UPDATE_PROJECTION = new String[]{
                "account_id",
                "name",
                "color"
        };
    }

}
