package app.slideshow;

import com.garrobex.hub.R;

/**
 * Drawables of the slideshow navigation bar and its page bookmarks.
 */
public final class DrawableIds {
    public static final int backDrawable = R.drawable.slideshow_back;
    public static final int forwardDrawable = R.drawable.slideshow_forward;
    public static final int selectedImage = R.drawable.slideshow_bookmark_selected;
    public static final int unselectedImage = R.drawable.slideshow_bookmark_unselected;
}
