package resources;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class ColorIds {
    public static final int MENU_ICON_TINT = R.color.menu_icon_tint;
    public static final int TOOLBAR_TINT = R.color.toolbar_tint;
    public static final int background = R.color.message_background;
    public static final int backgroundColor = R.color.conversation_background;
    public static final int default_account_color = R.color.default_account_color;
    public static final int footerBackground = R.color.message_footer_background;
}
