package com.garrobex.ui.appbar;

import com.garrobex.hub.R;

/**
 * Theme attributes the app bar classes resolve.
 */
final class AppBarAttrs {
    static final int toolbarStyle = androidx.appcompat.R.attr.toolbarStyle;
    /**
     * The theme's default app bar style, applied before a toolbar's own attributes.
     */
    static final int appBarStyle = R.attr.appBarStyle;
    static final int DEFAULT_STYLE_ATTR = R.attr.appBarStyle;
    static final int ITEM_BACKGROUND_ATTR = androidx.appcompat.R.attr.selectableItemBackgroundBorderless;
}
