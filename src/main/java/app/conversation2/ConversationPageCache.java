/*
 * Holds the current conversation-list cursor for a pager and turns rows into ConversationValue
 * objects on demand. swapCursor checks the required columns, caches their indexes, rebuilds the
 * uri-to-position map and counts remote-search placeholder rows before adopting the cursor.
 * getConversation reads one row, runs extra content-resolver queries for category and priority
 * data, and records the row's position. getCount hides the placeholder rows. Its public methods
 * are synchronized, so the cursor, the column indexes and the map change together.
 */
package app.conversation2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.attachmentviews.ui.attachment.AttachmentUtils;
import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.message.service.ConversationValue;

import java.util.HashMap;

import app.data.CategoryQueries;
import app.datagraph.DataGraphUris;
import com.google.common.base.Preconditions;
import app.log.Logger;
import app.query.QueryClauses;
import data.query.ContentQueryBuilder;
import provider.UriUtils;

/** Cache of {@link ConversationValue} for ViewPager pages. */
public class ConversationPageCache {

    private final Context context;
    /**
     * Maps an entity uri string to the cursor position where it was last seen. getConversation
     * adds entries, and indexPositions keeps only uris still present in a new cursor.
     */
    private final HashMap<String, Integer> positionByUri = new HashMap<>();
    private Cursor cursor = null;
    /**
     * Number of fetch-more or launch-item placeholder rows with primary_count 0 in the current
     * cursor; getCount subtracts it.
     */
    private int remoteFetchCount = 0;
    /**
     * Each of these column indexes is -1 while there is no valid cursor, and swapCursor sets them
     * all together.
     */
    private int accountIdColumn = -1;
    private int mimeTypeColumn = -1;
    private int primaryCountColumn = -1;
    private int stateColumn = -1;
    private int uriColumn = -1;
    /**
     * Optional column: it stays -1 when the cursor lacks priority_state, and readConversation then
     * skips it.
     */
    private int priorityStateColumn = -1;

    public ConversationPageCache(Context context) {
        Preconditions.checkNotNull(context);
        this.context = context;
    }

    /**
     * Queries the data-graph entity uri for priority_state, matching the item's account_id and
     * duid (its rowId) with empty link lists, and copies the first row's value into target. If
     * there is no row, the cursor is null or the value read is -1, target keeps its existing
     * priorityState.
     */
    private void loadPriorityState(ConversationValue target) {
        long priorityState = -1;
        final String[] projection = new String[] {"priority_state"};
        final ContentQueryBuilder queryBuilder = new ContentQueryBuilder();
        final Uri legacyUri = UriUtils.withDataGraphAuthority(DataGraphUris.ENTITY_URI);
        final Uri queryUri = UriUtils.withQueryMode(legacyUri, 2);
        queryBuilder.setProjection(projection).setUri(queryUri);
        queryBuilder.where(QueryClauses.equalTo("account_id", target.accountId));
        queryBuilder.where(QueryClauses.equalTo("duid", target.rowId));
        queryBuilder.where(QueryClauses.equalTo("linked_entity_mimes", "[]"));
        queryBuilder.where(QueryClauses.equalTo("link_types", "[]"));
        queryBuilder.groupBy("duid");
        // Clear the default sort order.
        queryBuilder.clearOrderBy();
        final ContentQuery query = queryBuilder.build();
        // try-with-resources closes the query cursor, and a null result from query is skipped
        // without a close call.
        try (final Cursor cursor = context.getContentResolver().query(query.getUri(),
                query.getProjection(), query.getSelection(), query.getSelectionArgs(), null); ) {
            if (cursor != null && cursor.moveToFirst()) {
                priorityState = cursor.getLong(0);
            }
        }

        if (priorityState != -1) {
            target.priorityState = priorityState;
        }
    }

    /**
     * swapCursor adopts a cursor only when all five of these columns exist; priority_state is
     * optional and not checked here.
     */
    private boolean hasRequiredColumns(Cursor cursor) {
        return cursor.getColumnIndex("account_id") != -1
                && cursor.getColumnIndex("mime_type") != -1
                && cursor.getColumnIndex("primary_count") != -1
                && cursor.getColumnIndex("state") != -1
                && cursor.getColumnIndex("uri") != -1;
    }

    /**
     * Message, attachment and meeting rows are filled from the cursor columns, conversation rows
     * are loaded by uri, and any other mime type yields null. Every non-null result then goes
     * through loadPriorityState, which overrides the column value whenever its query finds a row.
     */
    private ConversationValue readConversation(Cursor row) {
        ConversationValue value = null;
        String uri = row.getString(uriColumn);
        String mimeType = row.getString(mimeTypeColumn);
        if ("vnd.android.cursor.item/vnd.bb.email-conversation".equals(mimeType)) {
            // If a conversation is actually a single message, we want to
            // treat it as a message.
            if (row.getLong(primaryCountColumn) == 1) {
                mimeType = "vnd.android.cursor.item/vnd.bb.email-message";
            }
        }
        if ("vnd.android.cursor.item/vnd.bb.email-message".equals(mimeType)
                || AttachmentUtils.isAttachmentMimeType(mimeType)
                || "vnd.android.cursor.item/vnd.bb.meeting-message".equals(mimeType)) {
            value = new ConversationValue();
            // A single item always counts as one message, whatever primary_count says.
            value.totalMessageCount = 1;
            value.accountId = row.getLong(accountIdColumn);
            value.mimeType = mimeType;
            value.state = row.getInt(stateColumn);
            if (priorityStateColumn != -1) {
                value.priorityState = row.getLong(priorityStateColumn);
            }
            if (uri != null) {
                value.entityUri = Uri.parse(uri);
                // The uri's last path segment must be numeric: a uri ending in /42 gives rowId 42,
                // which loadPriorityState then matches as duid.
                value.rowId = Long.valueOf(value.entityUri.getLastPathSegment());
                value.categoryValues = CategoryQueries.queryByUri(context, value.entityUri);
            }
        } else if ("vnd.android.cursor.item/vnd.bb.email-conversation".equals(mimeType)) {
            value = ConversationValue.loadByEntityUri(context, uri);
        }
        if (value != null) {
            loadPriorityState(value);
        }
        return value;
    }

    /**
     * Builds a new map holding only uris that were already known, each at its position in the new
     * cursor, so uris missing from the cursor drop out. Example: a uri cached at position 3 that
     * now sits at row 5 is stored as 5. The placeholder count is recounted in the same pass.
     */
    private void indexPositions(Cursor cursor) {
        remoteFetchCount = 0;
        // A separate map is filled so the old keys can still be tested while new positions are
        // collected.
        HashMap<String, Integer> positionsData = new HashMap<>(positionByUri.size());
        if (cursor.moveToFirst()) {
            do {
                String uri = cursor.getString(uriColumn);
                if (positionByUri.containsKey(uri)) {
                    positionsData.put(uri, cursor.getPosition());
                }
                if (cursor.getInt(primaryCountColumn) == 0) {
                    String mimeType = cursor.getString(mimeTypeColumn);
                    if ("vnd.android.cursor.item/vnd.bb.remote-search-fetch-more".equals(mimeType)
                            || "vnd.android.cursor.item/vnd.bb.remote-search-launch-item".equals(mimeType)) {
                        remoteFetchCount++;
                    }
                }
            } while (cursor.moveToNext());
        }
        positionByUri.clear();
        positionByUri.putAll(positionsData);
    }

    /** Get the cached index for the given conversation/email item. */
    public synchronized int getPositionForUri(String uri) {
        Preconditions.checkNotNull(uri);
        Integer position = positionByUri.get(uri);
        return position != null ? position : -2;
    }

    /**
     * Get the conversation/email data value at the given position on the cursor. The function will add the
     * conversation/email's uri as the key to the hash map for position caching.
     */
    public synchronized ConversationValue getConversation(int position) {
        ConversationValue value = null;
        // A missing or closed cursor, or a position out of range, yields null.
        if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)) {
            value = readConversation(cursor);
            if (value != null && value.entityUri != null) {
                // Recording the position here lets getPositionForUri find this page again after
                // later cursor swaps.
                positionByUri.put(value.entityUri.toString(), position);
            }
        }

        return value;
    }

    public synchronized int getCount() {
        int total = 0;
        if (cursor != null && !cursor.isClosed()) {
            // Example: a cursor with 20 rows, 2 of them placeholders, reports 18 pages.
            int fetches = remoteFetchCount;
            total = cursor.getCount() - fetches;
        }

        return total;
    }

    public synchronized boolean hasCursor() {
        return cursor != null;
    }

    /**
     * A null cursor resets all state. A cursor missing required columns is logged and ignored, so
     * the previous cursor stays in use. Nothing here closes the old cursor.
     */
    public synchronized void swapCursor(Cursor newCursor) {
        if (newCursor != null && hasRequiredColumns(newCursor)) {
            accountIdColumn = newCursor.getColumnIndex("account_id");
            mimeTypeColumn = newCursor.getColumnIndex("mime_type");
            primaryCountColumn = newCursor.getColumnIndex("primary_count");
            stateColumn = newCursor.getColumnIndex("state");
            uriColumn = newCursor.getColumnIndex("uri");
            priorityStateColumn = newCursor.getColumnIndex("priority_state");
            // Must run after the column indexes above are set, because it reads the uri,
            // primary_count and mime_type columns of the new cursor.
            indexPositions(newCursor);
            cursor = newCursor; // Change the reference after validation
        } else if (newCursor == null) {
            accountIdColumn = -1;
            mimeTypeColumn = -1;
            primaryCountColumn = -1;
            stateColumn = -1;
            uriColumn = -1;
            priorityStateColumn = -1;
            this.remoteFetchCount = 0;
            positionByUri.clear();
            cursor = null;
        } else {
            Logger.error(
            "ConversationPagerCache",
                    "Cursor update does not contain the expected columns, ignored");
        }
    }
}
