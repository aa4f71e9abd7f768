package appbar;

import com.garrobex.hub.R;

/**
 * Attributes a StyledAppBar applies to the toolbar that holds it.
 */
public final class StyledAppBarStyleable {
    public static final int[] STYLEABLE = R.styleable.StyledAppBar;
    public static final int BACKGROUND = R.styleable.StyledAppBar_appBarBackground;
    public static final int BACKGROUND_TINT = R.styleable.StyledAppBar_appBarBackgroundTint;
    public static final int BACKGROUND_TINT_MODE = R.styleable.StyledAppBar_appBarBackgroundTintMode;
    public static final int ELEVATION = R.styleable.StyledAppBar_appBarElevation;
}
