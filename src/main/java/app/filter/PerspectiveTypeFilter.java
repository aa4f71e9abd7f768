/*
 * Accepts only CustomPerspective instances, subclasses included; any other perspective, and null,
 * fails the instanceof test and is rejected.
 */
package app.filter;

import com.garrobex.hub.perspective.AbstractPerspective;
import com.garrobex.hub.perspective.CustomPerspective;

import app.util.AbstractPredicate;

public class PerspectiveTypeFilter extends AbstractPredicate<AbstractPerspective> {
    @Override
    public boolean test(AbstractPerspective perspective) {
        return perspective instanceof CustomPerspective;
    }
}
