package app.signing;

/**
 * Protocols that define ways to perform a certain {@link Operation} on a specific message.
 */
public enum Protocol {
    /**
     * The message is not encoded with any protocol.
     */
    NONE(0x00),
    /**
     * The message is encoded using the S/MIME protocol.
     */
    SMIME(0x01),
    /**
     * The message is encoded using PGP.
     */
    PGP(0x02);

    /**
     * The code goes into the high 16 bits of MessageSecurity.toCode(), so PGP alone gives
     * 0x00020000.
     */
    private int code;

    Protocol(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
