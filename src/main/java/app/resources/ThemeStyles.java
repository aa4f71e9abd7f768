package app.resources;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class ThemeStyles {
    public static final int darkStyle = R.style.ComposeThemeDark;
    public static final int lightStyle = R.style.ComposeThemeLight;
}
