package app.res2;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class DimenResources {
    public static final int AVATAR_SIZE = R.dimen.avatar_size;
    public static final int PREVIEW_SIZE = R.dimen.preview_size;
    public static final int card_margin_top = R.dimen.card_margin_top;
    public static final int category_dot_height = R.dimen.category_dot_height;
    public static final int category_dot_margin = R.dimen.category_dot_margin;
    public static final int category_dot_width = R.dimen.category_dot_width;
    public static final int color_palette_padding = R.dimen.color_palette_padding;
    public static final int font_size_larger_option_height = R.dimen.font_size_larger_option_height;
    public static final int font_size_normal_side = R.dimen.font_size_normal_side;
    public static final int font_size_smaller_side = R.dimen.font_size_smaller_side;
    public static final int indicatorMargin = R.dimen.tree_indicator_margin;
    public static final int padding_horizontal = R.dimen.folder_padding_horizontal;
    public static final int padding_vertical = R.dimen.folder_padding_vertical;
    public static final int sectionTopMargin = R.dimen.section_top_margin;
    public static final int status_icon_size = R.dimen.status_icon_size;
    public static final int thread_indicator_margin = R.dimen.thread_indicator_margin;
    public static final int treeIndent = R.dimen.tree_indent;
}
