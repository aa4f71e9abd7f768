/*
 * Holds two layout resource id constants, set once in a static initializer.
 */
package ui.theme;

/**
 * Resource id constants.
 */
public final class LayoutResIds {
    public static final int firstLayoutResId;
    public static final int secondLayoutResId;

    static {
        firstLayoutResId = 2131493109;
        secondLayoutResId = 2131493110;
    }
}
