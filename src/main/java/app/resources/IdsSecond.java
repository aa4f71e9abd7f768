/*
 * Holds int resource ids: three fixed literal values and two aliases of menu entries in the app's
 * generated R class.
 */
package app.resources;

public final class IdsSecond {
    public static final int emailAddressMenu = com.garrobex.hub.R.menu.email_address_menu;
    public static final int resIdA = 2131558407;
    public static final int resIdB = 2131558408;
    public static final int resIdC = 2131558411;

    public static final int importanceMenu = com.garrobex.hub.R.menu.importance_menu;
}
