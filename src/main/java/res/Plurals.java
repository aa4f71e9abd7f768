package res;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class Plurals {
    public static final int criticalRationaleAskPlural = R.plurals.critical_rationale_ask;
    public static final int criticalRationalePlural = R.plurals.critical_rationale;
    public static final int criticalRationalesPlural = R.plurals.critical_rationales;
    public static final int rationaleAskPlural = R.plurals.rationale_ask;
    public static final int rationalePlural = R.plurals.rationale;
    public static final int rationalesPlural = R.plurals.rationales;
}
