/*
 * Holds the default alert layout id, inflated when the theme style supplies none.
 */
package com.garrobex.widget.alertview;

import com.garrobex.hub.R;

public final class LayoutIds {
    public static final int alertLayout = R.layout.alert_layout;
}
