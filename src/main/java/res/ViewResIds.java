package res;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class ViewResIds {
    public static final int hintResId = R.id.color_hint;
    public static final int labelResId = R.id.color_label;
}
