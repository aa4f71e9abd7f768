/*
 * Accepts only perspectives that are FolderPerspective instances; null and all other perspective
 * types fail the instanceof test.
 */
package app.filter;

import com.garrobex.hub.perspective.AbstractPerspective;

import app.hubitem.FolderPerspective;
import app.util.AbstractPredicate;

public class SpecialPerspectiveFilter extends AbstractPredicate<AbstractPerspective> {
    @Override
    public boolean test(AbstractPerspective t) {
        return t instanceof FolderPerspective;
    }
}
