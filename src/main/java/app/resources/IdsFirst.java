/*
 * Holds int resource ids: four fixed literal values and three aliases of array entries in the
 * app's generated R class.
 */
package app.resources;

public final class IdsFirst {
    public static final int resIdA = 2130903049;
    public static final int resIdB = 2130903050;
    public static final int resIdC = 2130903062;
    public static final int resIdD = 2130903076;

    public static final int composeModes = com.garrobex.hub.R.array.compose_modes;
    public static final int confidentialityLevels = com.garrobex.hub.R.array.confidentiality_levels;
    public static final int privacyLevels = com.garrobex.hub.R.array.privacy_levels;
}
