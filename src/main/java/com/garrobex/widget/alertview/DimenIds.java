package com.garrobex.widget.alertview;

/**
 * Resource dimension ids
 */
public final class DimenIds {
    /**
     * Outer margin around alert buttons, given as a dimension resource id rather than pixels.
     */
    public final static int buttonOuterMargin = R.dimen.alert_button_outer_margin;
    /// Notification radius
    public final static int notificationCornerRadius = R.dimen.alert_notification_corner_radius;
    /// Notification buttons radius
    public final static int messageButtonCornerRadius = R.dimen.alert_message_button_corner_radius;
    /// Buttons corner radius
    public final static int buttonBorderRadius = R.dimen.alert_button_border_radius;
}
