package resources;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class ThemeAttrs {
    public static final int slideshowTheme = R.attr.slideshowTheme;
}
