/*
 * Holds two fixed integer identifiers as compile-time constants.
 */
package app.res.drawables;

public final class StringIds {
    public static final int first = 0x7f0c0098;
    public static final int second = 0x7f0c0099;
}
