/*
 * Exposes a label and a hint string resource id from the generated R class.
 */
package app.device;

public final class StringResIds {
    public static final int labelResId;
    public static final int hintResId;

    static {
        labelResId = app.pro1.R.string.cfHtmlLabel;
        hintResId = app.pro1.R.string.cfCodeExample;
    }
}
