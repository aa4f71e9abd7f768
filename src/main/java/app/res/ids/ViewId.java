/*
 * Holds one fixed integer identifier as a compile-time constant.
 */
package app.res.ids;

public final class ViewId {

    public static final int id = 0x7f0800e3;
}
