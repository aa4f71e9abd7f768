/*
 * Exposes one style resource id from the generated R class.
 */
package app.device;

public final class StyleResIds {
    public static final int styleResId;

    static {
        styleResId = app.pro1.R.style.AppTheme_NoActionBar_Light;
    }
}
