package app.res2;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class PluralIds {
    public static final int children_checked = R.plurals.children_checked;
    public static final int children_total = R.plurals.children_total;
}
