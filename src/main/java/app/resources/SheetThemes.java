package app.resources;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class SheetThemes {
    public static final int dark = R.style.BottomSheetDark;
    public static final int light = R.style.BottomSheetLight;
}
