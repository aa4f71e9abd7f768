/*
 * Theme attribute id queried for the themed toast text color.
 */
package app.theme;

public final class ThemeAttrIds {
    public static final int textColorAttr = 2130968723;
}
