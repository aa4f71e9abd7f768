package launcher;

import com.garrobex.hub.R;

/**
 * Sizes of the frequent-contact cells of the compose chooser.
 */
public final class LauncherDimens {
    public static final int largeIconSize = R.dimen.launcher_large_icon_size;
    public static final int smallIconSize = R.dimen.launcher_small_icon_size;
    public static final int labelWidth = R.dimen.launcher_label_width;
    public static final int largeBottomMargin = R.dimen.launcher_large_bottom_margin;
    public static final int smallBottomMargin = R.dimen.launcher_small_bottom_margin;
}
