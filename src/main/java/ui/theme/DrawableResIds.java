/*
 * Holds two drawable resource id constants, set once in a static initializer.
 */
package ui.theme;

/**
 * Resource id constants.
 */
public final class DrawableResIds {
    public static final int firstDrawableResId;
    public static final int secondDrawableResId;

    static {
        firstDrawableResId = 2131231368;
        secondDrawableResId = 2131231369;
    }
}
