/*
 * Adds a single OR condition over the state bit field to a content query.
 */
package app.query;

import com.garrobex.hub.perspective.SelectionState;
import com.garrobex.hub.settings.SettingsPreferences;

import data.query.ContentQueryBuilder;


public class StateOrFilter {
    /**
     * Matches items whose state lacks bit 256 or has bit 8192.
     */
    public void apply(ContentQueryBuilder builder, SelectionState selectionState, SettingsPreferences preferences) {
        QueryClauses left = QueryClauses.lacksBits("state", 256L);

        QueryClauses right = QueryClauses.hasBits("state", 8192L);
        // CompoundFilter joins the two clauses with the literal " OR " text, and FilterWrapper
        // lets the pair enter the builder in one where call.
        CompoundFilter filter = new CompoundFilter(left, " OR ", right);
        builder.where(new FilterWrapper(filter));
    }
}
