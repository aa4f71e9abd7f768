package app.widget.items;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.garrobex.hub.settings.SettingsPreferences;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.widget.WidgetSource;
import provider.DataGraphUris;

/**
 * Abstract class which performs a query on the Message List database.
 * <p/>
 * Subclasses are responsible for providing the account IDs, MIME types and any extra selection
 * specific to their filter type.
 */
public abstract class MessageListQuery implements WidgetSource {
    private final Context context;
    private final SettingsPreferences settings;
    private Uri contentUri;
    private String[] selectionArgs;
    private String selection;
    private String sortOrder;

    public MessageListQuery(final Context context) {
        Preconditions.checkNotNull(context);
        this.context = context;
        settings = new SettingsPreferences(context);
    }

    /**
     * If linked entity filters exist, append the filter details to the query.
     *
     * @param builder        StringBuilder which will form the query selection
     * @param selectionArray ArrayList that will contain the arguments for the selection string
     */
    private void appendLinkedFilter(final StringBuilder builder,
                                    final List<String> selectionArray) {
        // Only PerspectiveWidgetItem subclasses get the linked filter. Its two placeholders come
        // with exactly two arguments so that the count and order of '?' still match the argument
        // list.
        if (this instanceof PerspectiveWidgetItem) {
            final PerspectiveWidgetItem perspectiveQuery = (PerspectiveWidgetItem) this;

            if (perspectiveQuery.hasFilters()) {
                builder.append(" AND ")
                        .append("linked_entity_mimes").append(" = ? AND ")
                        .append("link_types").append(" = ? ");

                selectionArray.add("");
                selectionArray.add("");
            }
        }
    }

    /**
     * Build a selection string for use when querying the database. The selection string is based
     * on the value of the supplied array list and will use the '?' parameter syntax. It's
     * composed of several parts:
     * - Account filter based on IDs provided by the subclass
     * - MimeType filter based on values provided by the subclass
     * - Linked entity filter, if any
     * - Folder-only filter, if that setting is active
     * - The message state clause, depending on the sent and filed settings
     * - System state flags and extra selection arguments provided by the subclass
     *
     * @param selectionArray ArrayList of String where selection arguments will be added
     * @return String suitable for use as a selection query
     */
    private String buildSelection(final List<String> selectionArray) {
        final StringBuilder builder = new StringBuilder();

        // Arguments are appended in the same order their '?' appear in the string: account IDs,
        // MIME types, linked filter, MMS types from the state clause, then the subclass extra
        // clause. The folder-only clause adds no arguments, so it can sit between them without
        // shifting anything.
        builder.append(accountClause(selectionArray, getAccountIds()))
                .append(" AND ")
                .append(mimeTypeClause(selectionArray, getMimeTypes()));

        appendLinkedFilter(builder, selectionArray);

        /*
         * If the user setting is for Filed Folder Only, add this filter.
         */
        if (settings.getFiledDisplayMode() == SettingsPreferences.FiledDisplayMode.FOLDER_ONLY) {
            builder.append(" AND ")
                    .append(folderOnlyClause());
        }

        String stateClause = buildStateClause(selectionArray);
        if (stateClause != null) {
            builder.append(" AND ")
                    .append(stateClause);
        }

        // No separator is appended here because the system clause begins with its own " AND ".
        builder.append(systemStateClause(selectionArray));

        return builder.toString();
    }

    /**
     * Builds a clause to filter messages by state according to the sent and filed settings.
     *
     * @return WHERE clause for the message state, or null if no filtering is required
     */
    private String buildStateClause(final List<String> selectionArray) {
        // Worked values. With sent hidden, mask = stateVal = 0x2000000 whatever the filed setting.
        // With sent shown and filed hidden, mask = 0x2000180 and stateVal = 0x100. With both
        // shown, mask stays 0.
        long mask;
        long stateVal;
        if (settings.isShowSent() && settings.isFiledShownInAccountView()) {
            mask = 0;
        } else {
            mask = 0x2000000L;
        }

        if (!settings.isShowSent()) {
            stateVal = mask;
        } else if (!settings.isFiledShownInAccountView()) {
            mask |= 0x180L;
            stateVal = 0x100L;
        } else {
            stateVal = 0;
        }

        // A zero mask happens only when both settings are on; then no state clause or MMS
        // arguments are added and null is returned.
        if (mask != 0) {

            final String statusClause = stateClause(mask, stateVal);

            final String mmsclause = mmsClause(selectionArray, mask, stateVal);

            // With both hidden, rows whose state masked with 384 (0x180) equals 256 (0x100) are
            // also excluded.
            if (!settings.isShowSent() && !settings.isFiledShownInAccountView()) {
                return String.format(Locale.ROOT, "(%s OR %s) AND %s",
                        statusClause, mmsclause,
                        bitClause("state", 384L, 256L, 2));
            } else {
                return String.format(Locale.ROOT, "(%s OR %s)", statusClause, mmsclause);
            }
        }

        return null;
    }

    /**
     * Creates a clause that checks for a particular value using the bit-wise and operator. This is
     * used in several queries that access the state fields of the Messages table.
     *
     * @param column   name of the column to be checked
     * @param mask     the mask to be used
     * @param stateVal the value to compare against the mask
     * @param checkOp  1 to check for equality, any other value to check for inequality
     * @return the clause to be inserted into the WHERE portion of a query
     */
    private String bitClause(final String column, final long mask, final long stateVal,
                             final int checkOp) {
        // Masks are printed as decimal through %d, so bitClause("state", 0x100L, 0x100L, 2) gives
        // "((state & 256) != 256)".
        if (checkOp == 1) {
            return String.format(Locale.ROOT, "((%s & %d) = %d)",
                    column, mask, stateVal);
        } else {
            return String.format(Locale.ROOT, "((%s & %d) != %d)",
                    column, mask, stateVal);
        }
    }

    /**
     * Generate a comparison clause appropriate for filtering by one or more account IDs.
     *
     * @param selectionArray ArrayList to add the selectionArgs we generate
     * @param accountIDs     List of account IDs to filter
     * @return SQL clause for selecting messages related to one or more account IDs
     */
    private String accountClause(final List<String> selectionArray,
                                 final List<Long> accountIDs) {

        if (accountIDs != null && accountIDs.size() > 0) {
            final int size = accountIDs.size();
            // One '?' per ID, so three IDs give "account_id IN (?,?,?)". A null or empty list
            // returns null and adds no arguments.
            final Character[] placeholders = new Character[size];

            for (int i = 0; i < size; i++) {
                placeholders[i] = '?';
                selectionArray.add(String.valueOf(accountIDs.get(i)));
            }

            return String.format(Locale.ROOT, "%s IN (%s)",
                    "account_id",
                    TextUtils.join(",", placeholders));
        }
        return null;
    }

    /**
     * Generate a clause which filters system state flags, followed by the extra clause provided
     * by the subclass.
     *
     * @param selectionArray ArrayList to add the selectionArgs we generate
     * @return SQL clause
     */
    private String systemStateClause(final List<String> selectionArray) {
        // Rows need bit 4 of system_state (shown, as the hub's lists require); rows with bit 1 or
        // 32 set are left out. The extra clause, when present, is concatenated directly after the
        // last check.
        String systemClause = " AND ";
        systemClause += bitClause("system_state", 4L, 4L, 1)
                + " AND ";
        systemClause += bitClause("system_state", 1L, 1L, 2)
                + " AND ";
        systemClause += bitClause("system_state", 32L, 32L, 2);

        final String extraClause = buildExtraClause(selectionArray);

        return extraClause != null ? systemClause + extraClause : systemClause;
    }

    /**
     * Selects messages whose state lacks the 0x100 bit or has the 0x2000 bit set.
     */
    private String folderOnlyClause() {
        // Uses fixed masks only and adds nothing to the argument list.
        return String.format(Locale.ROOT, "(%s OR %s)",
                stateClause(0x100L, 0x100L),
                bitClause("state", 0x2000L, 0x2000L, 1));
    }

    /**
     * Compares the state column, masked with the provided mask, for inequality with the state
     * value.
     *
     * @param mask     Bitwise value to be compared to state value
     * @param stateVal Bitwise value to be compared against
     * @return String expression suitable for use in a SQL WHERE statement
     */
    private String stateClause(final long mask, final long stateVal) {
        return bitClause("state", mask, stateVal, 2);
    }

    /**
     * Generate a comparison clause appropriate for filtering by one or more MIME types.
     *
     * @param selectionArray ArrayList to add the selectionArgs we generate
     * @param mimeTypes      List of MIME type strings to filter
     * @return SQL clause for selecting messages related to one or more MIME types
     */
    private String mimeTypeClause(final List<String> selectionArray, final List<String> mimeTypes) {
        if (mimeTypes != null && mimeTypes.size() > 0) {
            final int size = mimeTypes.size();
            final Character[] placeholders = new Character[size];

            for (int i = 0; i < size; i++) {
                placeholders[i] = '?';
                selectionArray.add(String.valueOf(mimeTypes.get(i)));
            }

            return String.format(Locale.ROOT, "%s IN (%s)",
                    "mime_type",
                    TextUtils.join(",", placeholders));
        }
        return null;
    }

    /**
     * Generates a string that is part of the where-clause for the content query.
     *
     * @param selectionArray The list of selection arguments, to which the MMS/SMS MIME types are added
     * @param mask           The mask of flags to check for which type of messages to show
     * @param stateVal       The state value we're checking for in comparison to the mask
     * @return Where clause string for mms/sms query
     */
    private String mmsClause(final List<String> selectionArray, final long mask, final long stateVal) {
        // These two arguments fill the two '?' of the IN list below, so they must be added when
        // this clause is built.
        selectionArray.add("vnd.android-dir/mms-sms");
        selectionArray.add("vnd.android-dir/mms-sms-conversation");
        return String.format(Locale.ROOT, " ( %s AND (%s IN (?,?))) ",
                bitClause("state", mask, stateVal, 1),
                "mime_type");
    }

    @Override
    public String getSortOrder() {
        return sortOrder;
    }

    @Override
    public boolean prepare() {

        // Every call rebuilds the URI, selection, arguments and sort order. The getters return
        // whatever the most recent call produced, and null before the first call.
        final List<String> selectionArray = new ArrayList<>();
        /*
         * Conversation mode and list mode query the entity URI in different query modes.
         */
        if (settings.isConversationMode()) {
            // Conversation mode queries with mode 2, list mode with mode 1.
            contentUri = DataGraphUris.withQueryMode(DataGraphUris.withDataGraphAuthority(app.datagraph.DataGraphUris.ENTITY_URI), 2);
        } else {
            contentUri = DataGraphUris.withQueryMode(DataGraphUris.withDataGraphAuthority(app.datagraph.DataGraphUris.ENTITY_URI), 1);
        }

        selection = buildSelection(selectionArray);

        // The array is sized exactly to the list, so toArray fills it in place.
        selectionArgs = new String[selectionArray.size()];
        selectionArray.toArray(selectionArgs);

        sortOrder = "timestamp_override" + " DESC";

        return true;
    }

    @Override
    public String[] getSelectionArgs() {
        return selectionArgs;
    }

    @Override
    public String getSelection() {
        return selection;
    }

    @Override
    public Uri getUri() {
        return contentUri;
    }

    protected Context getContext() {
        return context;
    }

    protected SettingsPreferences getSettings() {
        return settings;
    }

    /**
     * Allows subclasses to provide an additional selection clause, adding its arguments to the
     * supplied list.
     */
    public abstract String buildExtraClause(final List<String> selectionArray);

    /**
     * Allows subclasses to provide a list of account identifiers that the source should query against.
     */
    public abstract List<Long> getAccountIds();

    /**
     * Allows subclasses to provide a list of MIME types that the source should query against.
     */
    public abstract List<String> getMimeTypes();
}
