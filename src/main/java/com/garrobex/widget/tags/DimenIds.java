package com.garrobex.widget.tags;

import com.garrobex.hub.R;

/**
 * Dimension resources of the tags fields.
 */
public final class DimenIds {
    public static final int item_horizontal_padding = R.dimen.tags_item_horizontal_padding;
    public static final int item_padding = R.dimen.tags_item_padding;
    public static final int strip_padding_start = R.dimen.tags_strip_padding_start;
}
