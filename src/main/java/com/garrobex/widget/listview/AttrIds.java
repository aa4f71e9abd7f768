package com.garrobex.widget.listview;

public final class AttrIds {
    /**
     * Attribute resource id; it must match the app's generated resources.
     */
    public static final int dividerAttr = 2130903064;
}
