/*
 * Holds one layout resource id constant, set in a static initializer.
 */
package app.launcher;

public final class LayoutIds {
    public static final int LAYOUT_ID;

    static {
        LAYOUT_ID = 2130903085;
    }
}
