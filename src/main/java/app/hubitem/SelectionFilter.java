package app.hubitem;

import com.garrobex.hub.perspective.SelectionState;
import com.garrobex.hub.settings.SettingsPreferences;
import app.query.QueryClauses;
import data.query.ContentQueryBuilder;

public class SelectionFilter {
    /**
     * Adds the filters based on the settings of the hide filed/sent items
     * @param query to be modified
     * @param preferences used to test for which items to hide
     * @param selectionManager used to determine whether a thread is selected
     */
    public void addStateFilters(ContentQueryBuilder query, SettingsPreferences preferences, SelectionState selectionManager) {
        // Filed items (mask 320) are hidden only when no thread is selected and the setting does
        // not show them in the account view.
        if (!selectionManager.hasSelectedThread() && !preferences.isFiledShownInAccountView()) {
            query.where(QueryClauses.lacksBits("state", 320L));
        }

        // Sent items (mask 16) are hidden whenever the setting is off, whatever the selection.
        if (!preferences.isShowSent()) {
            query.where(QueryClauses.lacksBits("state", 16L));
        }

    }



}
