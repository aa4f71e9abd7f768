package app.slideshow;

import com.garrobex.hub.R;

/**
 * Label of the navigation bar's forward button on the last page.
 */
public final class StringIds {
    public static final int lastPageText = R.string.slideshow_done;
}
