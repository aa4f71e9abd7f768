package app.bookmark;

import com.garrobex.hub.R;

/**
 * View ids that slideshow pages and the slideshow fragment layout carry.
 */
public final class SlideshowIds {
    public static final int imageViewId = R.id.slide_image;
    public static final int background = R.id.slide_background;
    public static final int image = R.id.slide_image;
    public static final int title = R.id.slide_title;
    public static final int subtitle = R.id.slide_subtitle;
    public static final int slideshow = R.id.slideshow;
}
