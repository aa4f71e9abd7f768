/*
 * Color resource id used as the fallback text color for themed toasts when the theme lacks the
 * attribute.
 */
package app.theme;

public final class ColorIds {
    public static final int defaultTextColor = 2131100084;
}
