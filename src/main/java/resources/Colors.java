package resources;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class Colors {
    public static final int appColor = R.color.app_color;
    public static final int composeBackground = R.color.compose_background;
    public static final int composeBackgroundDark = R.color.compose_background_dark;
    public static final int presetSelected = R.color.preset_selected;
    public static final int presetUnselected = R.color.preset_unselected;
    public static final int presetUnselectedDark = R.color.preset_unselected_dark;
    public static final int rtfDefaultText = R.color.rtf_default_text;
    public static final int rtfDefaultTextDark = R.color.rtf_default_text_dark;
}
