package res;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class AttrIds {
    public static final int permission_dialog_theme = R.attr.permission_dialog_theme;
}
