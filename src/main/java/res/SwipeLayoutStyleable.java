package res;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class SwipeLayoutStyleable {
    public static final int[] swipeLayout = R.styleable.SwipeLayout;
    public static final int backgroundColor = R.styleable.SwipeLayout_backgroundColor;
    public static final int endActiveColor = R.styleable.SwipeLayout_endActiveColor;
    public static final int endIcon = R.styleable.SwipeLayout_endIcon;
    public static final int startActiveColor = R.styleable.SwipeLayout_startActiveColor;
    public static final int startIcon = R.styleable.SwipeLayout_startIcon;
}
