package app.device;

/**
 * Layout id from app.pro1's R, fixed when the class loads.
 */
public final class LayoutResIds {
    public static final int layoutResId;

    static {
        layoutResId = app.pro1.R.layout.activity_create_test;
    }
}
