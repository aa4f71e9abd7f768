/*
 * Holds two fixed integer identifiers as compile-time constants.
 */
package app.res.drawables;

public final class ThemeIds {
    public static final int first = 0x7f120195;
    public static final int second = 0x7f1202b5;
}
