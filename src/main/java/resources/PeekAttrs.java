package resources;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class PeekAttrs {
    public static final int peekToolbarStyle = R.attr.peekToolbarStyle;
}
