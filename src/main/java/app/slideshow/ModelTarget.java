package app.slideshow;

import com.garrobex.hub.R;

/**
 * Dimension resources for the slideshow's insets, button and bookmark padding.
 */
public final class ModelTarget {
    public static final int buttonPaddingRes = R.dimen.slideshow_button_padding;
    public static final int horizontalPaddingRes = R.dimen.slideshow_bookmark_horizontal_padding;
    public static final int verticalPaddingRes = R.dimen.slideshow_bookmark_vertical_padding;
    public static final int insetHorizontalRes = R.dimen.slideshow_inset_horizontal;
    public static final int insetVerticalRes = R.dimen.slideshow_inset_vertical;
}
