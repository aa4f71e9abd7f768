package com.garrobex.ui.appbar;

import com.garrobex.hub.R;

/**
 * Attributes of AppBarView, read from an app bar style or a toolbar's layout tag.
 */
final class AppBarStyleable {
    static final int[] ATTRS = R.styleable.AppBarView;
    static final int BEHIND_STATUS_BAR = R.styleable.AppBarView_appBarBehindStatusBar;
    static final int NAVIGATION_BUTTON_TINT = R.styleable.AppBarView_appBarNavigationButtonTint;
    static final int MENU_ITEM_TINT = R.styleable.AppBarView_appBarMenuItemTint;
    static final int TITLE_CONTAINER_GRAVITY = R.styleable.AppBarView_appBarTitleContainerGravity;
    static final int TITLE_VIEW_GRAVITY = R.styleable.AppBarView_appBarTitleViewGravity;
    static final int SUBTITLE_VIEW_GRAVITY = R.styleable.AppBarView_appBarSubtitleViewGravity;
    static final int TITLE = R.styleable.AppBarView_appBarTitle;
    static final int SUBTITLE = R.styleable.AppBarView_appBarSubtitle;
    static final int TITLE_TEXT_APPEARANCE = R.styleable.AppBarView_appBarTitleTextAppearance;
    static final int SUBTITLE_TEXT_APPEARANCE = R.styleable.AppBarView_appBarSubtitleTextAppearance;
    static final int TITLE_TEXT_COLOR = R.styleable.AppBarView_appBarTitleTextColor;
    static final int SUBTITLE_TEXT_COLOR = R.styleable.AppBarView_appBarSubtitleTextColor;
}
