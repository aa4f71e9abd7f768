package app.contacts;

/**
 * Checked exception carrying a detail message
 */
public class ContactException extends Exception {

    /**
     * Wraps contacts error details
     * @param detailMessage Exception details
     */
    public ContactException(String detailMessage)
    {
        // Carries a message only; no cause is attached.
        super(detailMessage);
    }
}
