/*
 * Adapts a ContentQuery into a CursorLoader query over conversation and message rows. The URI's
 * unified authority is swapped for a concrete provider, and the projection is chosen by authority.
 * The caller's selection is ANDed with a fixed mime-type/state filter and then ORed with a match
 * on one entity URI, and five matching arguments are spliced into the caller's arguments. The
 * entity URI is kept so the pager can find that row after loading. buildCursorRow builds a one-row
 * cursor with the same columns from a ConversationValue.
 */
package app.conversation2;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.message.service.ConversationValue;

import java.util.Arrays;
import java.util.Locale;

import com.google.common.base.Preconditions;

import provider.AttachmentContract2;

public class ConversationCursorLoader extends CursorLoader {
    /**
     * Default columns. URIs whose authority contains "datagraph" use DATAGRAPH_PROJECTION instead,
     * which swaps timestamp for timestamp_override and system_state.
     */
    private static final String[] projection = new String[] {"_id", "account_id", "mime_type", "uri", "state", "primary_count", "timestamp", "priority_state"};
    private final String entityUri;

    public ConversationCursorLoader(final Context context, final ContentQuery query, final String entityUri) {
        // Selection and arguments are rewritten together: buildSelection adds five placeholders
        // and addSelectionArgs supplies their values in the same order, placing them before any
        // GROUP BY tail. The projection is chosen from the query's URI before normalizeUri
        // rewrites it.
        super(context, normalizeUri(query.getUri()), projectionFor(query.getUri()), buildSelection(query.getSelection()),
                addSelectionArgs(query.getSelection(), query.getSelectionArgs(), entityUri), query.getSortOrder());

        Preconditions.checkNotNull(context);
        this.entityUri = entityUri;
    }

    public static Cursor buildCursorRow(final ConversationValue value) {
        Preconditions.checkNotNull(value);

        // The projection follows the value's own URI, and RowBuilder.add by column name skips any
        // column missing from it, so one add chain fills either column set; capacity 1 fits the
        // single row.
        final MatrixCursor cursor = new MatrixCursor(projectionFor(value.entityUri), 1);
        cursor.newRow()
                .add("_id", value.rowId)
                .add("account_id", value.accountId)
                .add("mime_type", value.mimeType)
                .add("uri", value.entityUri)
                .add("state", value.state)
                .add("primary_count", value.totalMessageCount)
                .add("timestamp", value.lastMessageTimestamp)
                .add("timestamp_override", 0)
                .add("system_state", -1)
                .add("priority_state",value.priorityState);

        return cursor;
    }

    private static final String ENTITY_URI_SELECTION;
    private static final String MIME_STATE_SELECTION;

    static {
        ENTITY_URI_SELECTION = String.format(Locale.ROOT, "%s = ?", "uri");

        // Placeholders in order: message mime type, state bit mask, conversation mime type, state
        // bit mask. Message rows pass when the masked state bit is clear; conversation rows also
        // pass when primary_count exceeds 1.
        MIME_STATE_SELECTION = String.format(Locale.ROOT, "(%s = ? AND %s & ? = 0) OR (%s = ? AND (%s > 1 OR %s & ? = 0))", "mime_type", "state", "mime_type", "primary_count", "state");
    }

    /**
     * Returns the caller's arguments plus five more, in placeholder order: message mime, "1",
     * conversation mime, "1", entity URI. A null URI becomes the text "null".
     */
    private static String[] addSelectionArgs(final String selection, final String[] selectionArgs, final String entityUri) {
        final String[] filled;

        if (selectionArgs != null && selectionArgs.length > 0) {
            filled = Arrays.copyOf(selectionArgs, selectionArgs.length + 5);
        } else {
            filled = new String[5];
        }

        int index = -1;

        if (selection != null && selection.contains("GROUP BY")) {
            index = selection.indexOf("?", selection.indexOf("GROUP BY"));
        }

        // With a parameterised GROUP BY, the last two caller arguments belong to the tail that
        // buildSelection moves to the end, so they are shifted after the five new ones. Example:
        // [a, b, c] becomes [a, msg mime, "1", conv mime, "1", uri, b, c].
        if (index != -1) {
            filled[filled.length - 1] = filled[filled.length - 6];
            filled[filled.length - 2] = filled[filled.length - 7];

            filled[filled.length - 7] = "vnd.android.cursor.item/vnd.bb.email-message";
            filled[filled.length - 6] = String.valueOf(1L);
            filled[filled.length - 5] = "vnd.android.cursor.item/vnd.bb.email-conversation";
            filled[filled.length - 4] = String.valueOf(1L);
            filled[filled.length - 3] = (entityUri == null ? "null" : entityUri);
        } else {
            filled[filled.length - 5] = "vnd.android.cursor.item/vnd.bb.email-message";
            filled[filled.length - 4] = String.valueOf(1L);
            filled[filled.length - 3] = "vnd.android.cursor.item/vnd.bb.email-conversation";
            filled[filled.length - 2] = String.valueOf(1L);
            filled[filled.length - 1] = (entityUri == null ? "null" : entityUri);
        }

        return filled;
    }

    /**
     * Example: "a = ? GROUP BY x" becomes "((a = ?  AND (mime/state filter)) OR uri = ?) GROUP BY
     * x"; an empty selection becomes "(mime/state filter OR uri = ?)".
     */
    private static String buildSelection(final String selection) {
        final StringBuilder builder = new StringBuilder();
        builder.append('(');

        String group = null;

        if (TextUtils.isEmpty(selection)) {
            builder.append(MIME_STATE_SELECTION);
        } else {
            // Hide a message filter selection within an OR'd SQL query. Because of this, any GROUP BY clause also
            // now needs to be detached, wrapped in brackets and re-appended at the end.
            final String[] parts = selection.split("GROUP BY", 2);
            // Opens the group closed by the second bracket of "))" below; the outer bracket opened
            // first is closed after the entity URI clause.
            builder.append('(');

            if (parts.length == 2) {
                builder.append(parts[0]);
                group = parts[1];
            } else {
                builder.append(selection);
            }

            builder.append(" AND (");
            builder.append(MIME_STATE_SELECTION);
            builder.append("))");
        }

        // The entity URI is special: Allow it through, regardless of message selection criteria.
        builder.append(" OR ");
        builder.append(ENTITY_URI_SELECTION);
        builder.append(')');

        // Only the text after the first GROUP BY is re-appended, and parts[1] keeps its leading
        // space.
        if (group != null) {
            builder.append(' ');
            builder.append("GROUP BY");
            builder.append(group);
        }

        return builder.toString();
    }

    /**
     * Maps the two unified authorities to their concrete providers; any other URI is returned
     * unchanged.
     */
    private static Uri normalizeUri(final Uri uri) {
        final String authority = uri.getAuthority();

        if ("com.garrobex.unified.datagraph.provider".equals(authority)) {
            return uri.buildUpon().authority("com.garrobex.datagraph.provider").build();
        }

        if ("com.garrobex.unified.search.provider".equals(authority)) {
            return uri.buildUpon().authority(AttachmentContract2.AUTHORITY).build();
        }

        return uri;
    }

    private static final String[] DATAGRAPH_PROJECTION = {
            "_id", "account_id", "mime_type", "uri", "state",
            "primary_count", "timestamp_override", "system_state","priority_state"
    };

    /**
     * A null URI gets the default projection.
     */
    private static String[] projectionFor(final Uri uri) {
        if (uri != null && uri.getAuthority().contains("datagraph")) {
            return DATAGRAPH_PROJECTION;
        }
        return projection;
    }

    public String getEntityUri() {
        return entityUri;
    }
}
