/*
 * Fixed int color resource ids; dividerColor is passed to Resources.getColor.
 */
package com.garrobex.widget.listview;

public final class ColorIds {
    public static final int accentColor = 2131100224;
    public static final int dividerColor = 2131100429;
}
