/*
 * Dimension resource id giving the themed toast text size in pixels.
 */
package app.theme;

public final class DimenIds {
    public static final int toastTextSize = 2131165317;
}
