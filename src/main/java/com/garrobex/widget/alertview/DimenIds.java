/*
 * Gathers the alert's dimension resource ids from the hub R class so other code names them in one
 * place. Each value is a resource id, not a size, and needs a Resources lookup to become pixels.
 */
package com.garrobex.widget.alertview;

import com.garrobex.hub.R;

/**
 * Resource dimension ids
 */
public final class DimenIds {
    public final static int buttonOuterMargin = R.dimen.alert_button_outer_margin;
    /// Notification radius
    public final static int notificationCornerRadius = R.dimen.alert_notification_corner_radius;
    /// Notification buttons radius
    public final static int messageButtonCornerRadius = R.dimen.alert_message_button_corner_radius;
    /// Buttons corner radius
    public final static int buttonBorderRadius = R.dimen.alert_button_border_radius;
    public final static int paddingHorizontal = R.dimen.alert_snackbar_padding_horizontal;
    public final static int paddingTop = R.dimen.alert_snackbar_padding_top;
    public final static int minHeightSingleLine = R.dimen.alert_snackbar_min_height_single_line;
    public final static int minHeightMultiLine = R.dimen.alert_snackbar_min_height_multi_line;
}
