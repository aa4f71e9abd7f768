/*
 * Holds one fixed integer identifier as a compile-time constant.
 */
package app.res.drawables;

public final class MenuId {
    public static final int menu = 0x7f0a0002;
}
