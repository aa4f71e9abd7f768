package com.garrobex.ui.appbar;

import com.garrobex.hub.R;

/**
 * Fallback dimensions of the app bar.
 */
final class AppBarDimens {
    static final int ACTION_BAR_SIZE = androidx.appcompat.R.dimen.abc_action_bar_default_height_material;
    static final int STATUS_BAR_HEIGHT = R.dimen.app_bar_status_bar_height;
}
