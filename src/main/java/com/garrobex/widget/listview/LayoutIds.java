/*
 * Holds one fixed int resource id, kept as a constant.
 */
package com.garrobex.widget.listview;

public final class LayoutIds {
    public static final int stickyHeaderLayout = 2131492915;
}
