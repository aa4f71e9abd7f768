/*
 * Drawable resource id set as the background of themed toast text.
 */
package app.theme;

public final class DrawableIds {
    public static final int toastBackground = 2131230855;
}
