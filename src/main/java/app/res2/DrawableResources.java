package app.res2;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class DrawableResources {
    public static final int CENTERED_ALERT_ICON = R.drawable.ic_alert_centered;
    public static final int DEFAULT_ALERT_ICON = R.drawable.ic_alert_default;
    public static final int EMAIL_ICON = R.drawable.ic_email;
    public static final int HIGH_PRIORITY_ALERT_ICON = R.drawable.ic_alert_high_priority;
    public static final int collapsed = R.drawable.ic_folder_collapsed;
    public static final int collapsed_synced = R.drawable.ic_folder_collapsed_synced;
    public static final int default_avatar = R.drawable.ic_default_avatar;
    public static final int expanded = R.drawable.ic_folder_expanded;
    public static final int expanded_synced = R.drawable.ic_folder_expanded_synced;
    public static final int imagePlaceholder = R.drawable.ic_image_placeholder;
    public static final int indicator = R.drawable.ic_tree_indicator;
    public static final int swatch_shape = R.drawable.swatch_shape;
}
