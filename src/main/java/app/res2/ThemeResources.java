package app.res2;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class ThemeResources {
    public static final int category_picker_dialog_theme = R.style.CategoryPickerDialogTheme;
    public static final int dialogTheme = R.style.ProfileSelectDialogTheme;
}
