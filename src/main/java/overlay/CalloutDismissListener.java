package overlay;

/**
 * Told when a Tooltip callout is dismissed; CalloutContainer removes the callout on it.
 */
public interface CalloutDismissListener {
    void onDismiss();
}
