package app.slideshow;

import com.garrobex.hub.R;

/**
 * View ids that slideshow pages, their caption rows and the navigation bar carry.
 */
public final class ResourceIds {
    public static final int content = R.id.slide_content;
    public static final int image = R.id.slide_image;
    public static final int imageId = R.id.slide_image;
    public static final int header = R.id.slide_header;
    public static final int paragraph = R.id.slide_paragraph;
    public static final int icon = R.id.slide_icon;
    public static final int buttonContainer = R.id.slide_button_container;
    public static final int backButtonId = R.id.slideshow_back_button;
    public static final int forwardButtonId = R.id.slideshow_forward_button;
}
