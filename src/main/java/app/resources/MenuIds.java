package app.resources;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class MenuIds {
    public static final int composeMenu = R.menu.compose_menu;
}
