/*
 * Custom drawable state attribute ids; TagDetailView merges the soft-focus one and WarningTagView
 * merges the two warning ones.
 */
package com.garrobex.widget.tags;

/**
 * Attribute ids for tag drawable states.
 */
public final class TagStateIds {

    public static final int STATE_PRIMARY = 2130969287;
    public static final int STATE_INTERNAL_WARNING = 2130969288;
    public static final int STATE_SOFT_FOCUS = 2130969291;
    public static final int STATE_EXTERNAL_WARNING = 2130969292;
}
