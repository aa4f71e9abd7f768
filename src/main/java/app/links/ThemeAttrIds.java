/*
 * Theme attribute id that LinkOpener passes to ThemeManager for the toolbar color.
 */
package app.links;

public final class ThemeAttrIds {
    public static final int themeAttr = 2130968840;
}
