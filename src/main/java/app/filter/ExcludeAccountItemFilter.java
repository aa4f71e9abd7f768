/*
 * Accepts only custom perspectives whose key equals the given account id and whose id differs from
 * the given item id, so every other custom item of that account passes.
 */
package app.filter;

import com.garrobex.hub.perspective.AbstractPerspective;
import com.garrobex.hub.perspective.CustomPerspective;

import app.util.AbstractPredicate;

public class ExcludeAccountItemFilter extends AbstractPredicate<AbstractPerspective> {
    private final String accountId;
    private final long itemId;

    public ExcludeAccountItemFilter(String accountId, long itemId) {
        this.accountId = accountId;
        this.itemId = itemId;
    }

    @Override
    public boolean test(AbstractPerspective item) {
        return (item instanceof CustomPerspective)
                && accountId.equals(item.getKey()) && itemId != item.getId();
    }
}
