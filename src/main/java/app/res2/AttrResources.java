package app.res2;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class AttrResources {
    public static final int toolbarBackground = R.attr.toolbarBackground;
}
