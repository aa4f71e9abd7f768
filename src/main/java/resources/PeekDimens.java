package resources;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class PeekDimens {
    public static final int defaultPeekHeight = R.dimen.default_peek_height;
}
