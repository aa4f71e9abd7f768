package resources;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class Styles {
    public static final int bottomSheet = R.style.BottomSheetLight;
    public static final int bottomSheetDark = R.style.BottomSheetDark;
    public static final int composeDark = R.style.ComposeThemeDark;
}
