/*
 * Holds two fixed integer identifiers as compile-time constants.
 */
package app.res.drawables;

public final class StyleIds {
    public static final int first = 0x7f11014a;
    public static final int second = 0x7f11014b;
}
