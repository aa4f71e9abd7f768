/*
 * Fixed int dimension resource ids; the decorations read dividerWidth and stickyHeaderHeight
 * through getDimensionPixelSize.
 */
package com.garrobex.widget.listview;

public final class DimenIds {
    public static final int listItemInset = 2131165543;
    public static final int dividerWidth = 2131165544;
    public static final int headerPadding = 2131165647;
    public static final int stickyHeaderHeight = 2131165887;
}
