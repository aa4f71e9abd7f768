package app.resources;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class StyleIds {
    public static final int DARK_THEME = R.style.ReadReceiptDialogDark;
    public static final int LIGHT_THEME = R.style.ReadReceiptDialogLight;
}
