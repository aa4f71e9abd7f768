package app.res2;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class MenuResources {
    public static final int folder_menu = R.menu.folder_menu;
}
