/*
 * Turns the filter type of the current selection into where conditions on the bit fields state and
 * system_state of a ContentQueryBuilder. apply picks one private helper per filter type, and each
 * helper adds its own bit tests. The default helper is the fallback for any type not listed.
 */
package app.query;

import com.garrobex.hub.perspective.SelectionState;
import com.garrobex.hub.settings.SettingsPreferences;

import data.query.ContentQueryBuilder;


public class SelectionFilter {

    private void applyDefaultFilter(ContentQueryBuilder builder) {
        // Both conditions are added, so a row must lack bit 1 and also lack bit 32 in system_state
        // to pass.
        builder.where(QueryClauses.lacksBits("system_state", 1L));

        builder.where(QueryClauses.lacksBits("system_state", 32L));
    }

    private void applyFlaggedFilter(ContentQueryBuilder builder) {
        builder.where(QueryClauses.hasBits("state", 16384L));
    }

    private void applyImportanceFilter(ContentQueryBuilder builder) {
        builder.where(QueryClauses.hasBits("state", 2048L));
    }

    private void applyMutedFilter(ContentQueryBuilder builder) {
        // Requires system_state bit 32, the same bit the default filter excludes.
        builder.where(QueryClauses.hasBits("system_state", 32L));
    }

    private void applySnoozeFilter(ContentQueryBuilder builder) {
        // Combines bits 1 and 8 of system_state into one AND clause and hands it to whereNotAnd.
        builder.whereNotAnd(
                QueryClauses.hasBits("system_state", 1L).and(
                        QueryClauses.hasBits("system_state", 8L)));
    }

    private void applyUnreadFilter(ContentQueryBuilder builder) {
        builder.where(QueryClauses.hasBits("state", 128L));
    }

    /**
     * Adds query conditions for the filter chosen in the selection state.
     */
    public void apply(ContentQueryBuilder builder, SelectionState selectionState, SettingsPreferences preferences) {

        // Without a selection state, the filter from applyDefaultFilter is used.
        if (selectionState == null) {
            applyDefaultFilter(builder);
            return;
        }

        // A null filter type matches no branch and ends in the default filter.
        SelectionState.FilterType type = selectionState.getFilter();

        if (type == SelectionState.FilterType.SNOOZE_FILTER) {
            applySnoozeFilter(builder);
        } else if (type == SelectionState.FilterType.UNREAD_FILTER) {
            applyUnreadFilter(builder);
        } else if (type == SelectionState.FilterType.IMPORTANCE_FILTER) {
            applyImportanceFilter(builder);
        } else if (type == SelectionState.FilterType.FLAGGED_FILTER) {
            applyFlaggedFilter(builder);
        } else if (type == SelectionState.FilterType.MUTED_FILTER) {
            applyMutedFilter(builder);
        } else {
            applyDefaultFilter(builder);
        }
    }
}
