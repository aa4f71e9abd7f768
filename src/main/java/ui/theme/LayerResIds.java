/*
 * Holds four resource id constants for layers, consecutive integers set once in a static
 * initializer.
 */
package ui.theme;

/**
 * Resource id constants.
 */
public final class LayerResIds {
    public static final int firstResId;
    public static final int secondResId;
    public static final int thirdResId;
    public static final int fourthResId;

    static {
        firstResId = 2131165748;
        secondResId = 2131165749;
        thirdResId = 2131165750;
        fourthResId = 2131165751;
    }
}
