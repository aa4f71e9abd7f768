package com.garrobex.widget.listview;

public final class IdIds {
    /**
     * View id resources; they must match the app's generated resources.
     */
    public static final int sizeSmall = 2131034115;
    public static final int sizeLarge = 2131034116;
}
