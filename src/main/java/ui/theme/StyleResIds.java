/*
 * Holds four style resource id constants. Because they are assigned in a static block, they are
 * not compile-time constants and cannot serve as switch case labels.
 */
package ui.theme;

/**
 * Resource id constants.
 */
public final class StyleResIds {
    public static final int firstStyleResId;
    public static final int secondStyleResId;
    public static final int thirdStyleResId;
    public static final int fourthStyleResId;

    static {
        firstStyleResId = 2131821644;
        secondStyleResId = 2131821645;
        thirdStyleResId = 2131821646;
        fourthStyleResId = 2131821647;
    }
}
