/*
 * Holds one fixed integer identifier as a compile-time constant.
 */
package app.res.drawables;

public final class ColorId {
    public static final int color = 0x7f06022d;
}
