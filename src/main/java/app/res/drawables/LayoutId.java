/*
 * Holds one fixed integer identifier as a compile-time constant.
 */
package app.res.drawables;

public final class LayoutId {
    public static final int layout = 0x7f080278;
}
