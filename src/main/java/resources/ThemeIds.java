package resources;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class ThemeIds {
    public static final int email_theme = R.style.EmailTheme;
    public static final int email_theme_night = R.style.EmailThemeNight;
}
