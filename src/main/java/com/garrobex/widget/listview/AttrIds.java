package com.garrobex.widget.listview;

public final class AttrIds {
    /**
     * Array resource id of the vibration pattern; it must match the app's generated resources.
     */
    public static final int vibrationPattern = 2130903064;
}
