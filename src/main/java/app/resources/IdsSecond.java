package app.resources;

/**
 * Inlined at compile time; code using these must be recompiled after edits.
 */
public final class IdsSecond {
    // part conversation
    public static final int emailAddressMenu = com.garrobex.hub.R.menu.email_address_menu;
    // end part conversation
    public static final int resIdA = 2131558407;
    public static final int resIdB = 2131558408;
    public static final int resIdC = 2131558411;

    // part compose
    public static final int importanceMenu = com.garrobex.hub.R.menu.importance_menu;
    // end part compose
}
