package com.garrobex.widget.listview;

import com.garrobex.hub.R;

/**
 * The attributes BBListView reads from its layout.
 */
final class StyleableResources {
    static final int[] styleable = R.styleable.BBListView;
    static final int dividersEnabled = R.styleable.BBListView_dividersEnabled;
    static final int stickyHeadersEnabled = R.styleable.BBListView_stickyHeadersEnabled;
    static final int choiceMode = R.styleable.BBListView_android_choiceMode;
    static final int listSelector = R.styleable.BBListView_android_listSelector;
    static final int drawSelectorOnTop = R.styleable.BBListView_android_drawSelectorOnTop;
    static final int emptyView = R.styleable.BBListView_emptyView;
    static final int dividerMargin = R.styleable.BBListView_dividerMargin;
    static final int footerPadding = R.styleable.BBListView_footerPadding;
    static final int selectorTargetViewId = R.styleable.BBListView_selectorTargetViewId;
}
