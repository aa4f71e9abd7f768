/*
 * Holds one drawable resource id constant, set in a static initializer.
 */
package app.launcher;

public final class DrawableIds {
    public static final int DRAWABLE_ID;

    static {
        DRAWABLE_ID = 2131231378;
    }
}
