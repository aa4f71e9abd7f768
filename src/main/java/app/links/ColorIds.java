/*
 * Color resource id passed to ThemeManager when LinkOpener picks the toolbar color.
 */
package app.links;

public final class ColorIds {
    public static final int colorRes = 2131099688;
}
