package com.garrobex.widget.listview;

public final class BoolIds {
    /**
     * Bool resource ids; they must match the app's generated resources.
     */
    public static final int dividersEnabled = 2131034115;
    public static final int stickyHeadersEnabled = 2131034116;
}
