/*
 * Holds the resource id of the close icon that AlertLayout shows on dismiss buttons.
 */
package com.garrobex.widget.alertview;

import com.garrobex.hub.R;

public final class DrawableIds {
    public static final int dismissIcon = R.drawable.ic_close_black_24dp;
}
