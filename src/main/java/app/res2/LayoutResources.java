package app.res2;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class LayoutResources {
    public static final int EMAIL_BACKGROUND = R.color.email_background;
    public static final int alternate_default = R.layout.alternate_default;
    public static final int alternate_read = R.layout.alternate_read;
    public static final int alternate_read_starred = R.layout.alternate_read_starred;
    public static final int alternate_starred = R.layout.alternate_starred;
    public static final int categories_view = R.layout.categories_view;
    public static final int category_chip = R.layout.category_chip;
    public static final int category_list_item = R.layout.category_list_item;
    public static final int category_picker_dialog = R.layout.category_picker_dialog;
    public static final int color_button = R.layout.color_button;
    public static final int color_picker_swatch = R.layout.color_picker_swatch;
    public static final int folderEditDialog = R.layout.folder_edit_dialog;
    public static final int folderTreeRow = R.layout.folder_tree_row;
    public static final int folder_activity = R.layout.folder_activity;
    public static final int folder_item = R.layout.folder_item;
    public static final int inlineGraphicItem = R.layout.inline_graphic_item;
    public static final int layoutCardList = R.layout.list_card;
    public static final int layoutGrid = R.layout.list_grid;
    public static final int layoutList = R.layout.list_plain;
    public static final int layoutStickyList = R.layout.list_sticky;
    public static final int layoutTree = R.layout.list_tree;
    public static final int layoutTreeHScroll = R.layout.list_tree_hscroll;
    public static final int list_fragment = R.layout.list_fragment;
    public static final int main = R.layout.settings_main;
    public static final int multi_select_highlightable_layout = R.layout.multi_select_highlightable_layout;
    public static final int standard_default = R.layout.standard_default;
    public static final int standard_read = R.layout.standard_read;
    public static final int standard_read_starred = R.layout.standard_read_starred;
    public static final int standard_starred = R.layout.standard_starred;
    public static final int treeItem = R.layout.tree_item;
}
