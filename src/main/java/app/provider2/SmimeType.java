/*
 * Lists message protection types, each with a fixed integer code from 0 to 4.
 */
package app.provider2;

public enum SmimeType {
    SMIME_CLEAR_SIGNED(    0),
    SMIME_OPAQUE_SIGNED(   1),
    SMIME_ENCRYPTED(       2),
    SMIME_RECEIPT(         3),
    PGP_CLEAR_SIGNED(      4);

    private final int messageType;

    SmimeType( int messageType) {
        this.messageType = messageType;
    }

    /**
     * Returns the stored code, which stays the same if the constants are reordered, unlike
     * ordinal().
     */
    public int getCode() {
        return messageType;
    }
}
