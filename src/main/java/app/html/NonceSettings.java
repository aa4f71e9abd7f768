package app.html;

/**
 * The nonce options for the html sanitizer.  All flags default to false and the nonce value
 * defaults to -1.
 */
interface NonceSettings {
    /**
     * @return true if the nonce has been set, false if not
     */
    boolean hasNonce();

    /**
     * True when the nonce goes on script tags.
     */
    boolean isAddToScripts();

    /**
     * True when the nonce goes on style and link tags.
     */
    boolean isAddToStyles();

    /**
     * @return The nonce value
     */
    long getNonce();
}
