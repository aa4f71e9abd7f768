package resources;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class StopAccountTask {
    public static final int NIGHT_STYLE_RES = R.style.ReadReceiptThemeNight;
    public static final int STYLE_RES = R.style.ReadReceiptTheme;
}
