package overlay;

/**
 * Overlay passes each dismissal reason unchanged to every listener added with addDismissListener,
 * in the order they were added.
 */
public interface DismissListener {

    enum DismissReason {
        /**
         * When the user clicked on the dismiss button of an overlay.
         */
        DISMISS_BUTTON,

        /**
         * When the user interacted with the highlighted element.
         */
        HIGHLIGHT_INTERACTION,

        /**
         * Dismissed programmatically.
         */
        PROGRAMMATIC
    }

    /**
     * This is the callback interface that users have to implement,
     * in order to get notified about the dismissal of the overlay.
     *
     * @param reason An enum specifying the reason for this dismissal.
     */
    void onDismiss(DismissReason reason);
}
