/*
 * Ids of the icon, message and button-row views that AlertLayout finds in the inflated alert
 * layout.
 */
package com.garrobex.widget.alertview;

import com.garrobex.hub.R;

public final class ViewIds {
    public static final int iconView = R.id.alert_icon_view;
    public static final int messageTextView = R.id.alert_message_text_view;
    public static final int buttonLayout = R.id.alert_button_layout;
}
