package app.res2;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class BackgroundResources {
    public static final int accent = R.color.accent;
    public static final int chip_text_bright_bg = R.color.chip_text_bright_bg;
    public static final int chip_text_dark_bg = R.color.chip_text_dark_bg;
    public static final int dialog_window_background = R.color.dialog_window_background;
    public static final int overlayBackground = R.color.overlay_background;
    public static final int primary_text_dark = R.color.primary_text_dark;
    public static final int primary_text_light = R.color.primary_text_light;
    public static final int search_view_tint = R.color.search_view_tint;
    public static final int secondary_text_dark = R.color.secondary_text_dark;
    public static final int secondary_text_light = R.color.secondary_text_light;
    public static final int selectedItem = R.color.selected_item;
    public static final int swipeEndActiveColor = R.color.swipe_end_active_color;
    public static final int swipeIconActiveColor = R.color.swipe_icon_active_color;
    public static final int swipeIconInactiveColor = R.color.swipe_icon_inactive_color;
    public static final int swipeStartActiveColor = R.color.swipe_start_active_color;
    public static final int tertiary_text_dark = R.color.tertiary_text_dark;
    public static final int tertiary_text_light = R.color.tertiary_text_light;
    public static final int text_disabled_dark = R.color.text_disabled_dark;
    public static final int text_disabled_light = R.color.text_disabled_light;
    public static final int text_visible_dark = R.color.text_visible_dark;
    public static final int text_visible_light = R.color.text_visible_light;
}
