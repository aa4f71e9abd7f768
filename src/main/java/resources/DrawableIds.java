package resources;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class DrawableIds {
    public static final int sheet_style_dark = R.style.BottomSheetDark;
    public static final int sheet_style_light = R.style.BottomSheetLight;
}
