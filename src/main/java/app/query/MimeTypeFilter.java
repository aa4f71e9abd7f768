package app.query;

import app.account.AccountView;

import com.garrobex.hub.perspective.SelectionState;
import com.garrobex.hub.settings.SettingsPreferences;

import data.query.ContentQueryBuilder;


/**
 * Narrows a hub query to the source's ids and picks which mime types to show, depending on
 * conversation mode.
 */
public class MimeTypeFilter {
    private AccountView source;
    private String column;

    public MimeTypeFilter(AccountView source, String column) {
        this.source = source;
        this.column = column;
    }

    /**
     * Apply filters and request mime types for the hub views. Conversation mode is only used when
     * no account is selected.
     */
    public void apply(ContentQueryBuilder builder, SelectionState selectionState, SettingsPreferences settingsPreferences) {

        // Restrict to the ids of the source
        builder.where(QueryClauses.in(column, source.getIds()));

        // Conversation mode needs the preference on and no selected account. With a null selection
        // state, the preference alone decides.
        boolean showConversations = settingsPreferences.isConversationMode();
        if (selectionState != null) {
            showConversations &= !selectionState.hasSelectedAccount();
        }

        if (showConversations) {
            builder.where(QueryClauses.in("mime_type", source.getSendableMimeTypes()));
        } else {
            builder.where(QueryClauses.in("mime_type", source.getDistinctViewableMimeTypes()));
        }

        // Sender rows are always excluded; conversation rows only outside conversation mode
        if (showConversations) {

            // Sender rows are always filtered out. Conversation rows are dropped only in the else
            // branch.
            builder.where(QueryClauses.notIn(
                    "mime_type",
                    new Object[]{"vnd.android.cursor.item/vnd.bb.email-sender"}));

        } else {

            builder.where(QueryClauses.notIn(
                    "mime_type",
                    new Object[]{"vnd.android.cursor.item/vnd.bb.email-conversation",
                            "vnd.android.cursor.item/vnd.bb.email-sender"}));
        }
    }
}
