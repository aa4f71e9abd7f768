package resources;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class Dimens {
    public static final int bodyMaxMargin = R.dimen.compose_body_max_margin;
    public static final int rtfToolbarHeight = R.dimen.rtf_toolbar_height;
}
