package com.garrobex.widget.alertview;

/**
 * Listens for events registered by the Alert
 */
public interface AlertListener {

    /**
     * Called when the alert is added to the view hierarchy
     */
    void onAlertShown(Alert alert);

    /**
     * Called when the alert is removed from the view hierarchy
     */
    void onAlertRemoved(Alert alert, RemovalReason reason);

    /**
     * Called when an event occurs on the alert, like a button tap or the countdown timer expiring
     */
    void onAlertEvent(Alert alert, AlertEvent event);

    /**
     * Lists events raised by an alert.
     */
    enum AlertEvent {
        /**
         * A neutral button that dismisses also reports BUTTON_NEUTRAL, not a separate event.
         */
        ICON,
        BUTTON_NEUTRAL,
        BUTTON_POSITIVE,
        BUTTON_NEGATIVE,
        TAP,
        /**
         * Sent just before BUTTON_NEUTRAL when the clicked neutral button is a finished
         * CountdownButton.
         */
        BUTTON_TIMEOUT,
    }

    /**
     * Lists reasons the view is being removed from the hierarchy.
     */
    enum RemovalReason {
        /**
         * The view is being removed explicitly.
         */
        REPLACED,

        /**
         * The view is being removed because the alert was dismissed.
         */
        DISMISSED,
    }
}
