package res;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class AttributeResources {
    public static final int dialog_background_color = R.attr.dialog_background_color;
    public static final int item_background = R.attr.item_background;
    public static final int swipeIconColor = R.attr.swipeIconColor;
}
