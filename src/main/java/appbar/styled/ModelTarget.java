package appbar.styled;

import com.garrobex.hub.R;

/**
 * Views of the app bar activities' base layout.
 */
public final class ModelTarget {
    public static final int CONTENT_CONTAINER = R.id.app_bar_content_container;
    public static final int TOOLBAR = R.id.app_bar_toolbar;
}
