package app.slideshow;

import com.garrobex.hub.R;

/**
 * Dimension resources of the intro slides' caption rows and buttons.
 */
public final class SlideshowDimens {
    public static final int horizontalMargin = R.dimen.slideshow_horizontal_margin;
    public static final int buttonBottomMargin = R.dimen.slideshow_button_bottom_margin;
    public static final int iconPadding = R.dimen.slideshow_icon_padding;
    public static final int grantedLabelStartPadding = R.dimen.slideshow_granted_label_start_padding;
    public static final int drawablePadding = R.dimen.slideshow_drawable_padding;
}
