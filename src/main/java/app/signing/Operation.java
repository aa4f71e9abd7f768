package app.signing;

/**
 * Operations that can be applied to a message using one of the security protocols.
 */
public enum Operation {
    /**
     * No security operation is applied to the message.
     */
    NONE(0x00),
    /**
     * The message is signed.
     */
    SIGN(0x01),
    /**
     * The message is encrypted.
     */
    ENCRYPT(0x02),
    /**
     * The message is signed and encrypted.
     */
    SIGN_ENCRYPT(0x01 | 0x02);

    /**
     * Codes are bit flags, so SIGN_ENCRYPT is SIGN | ENCRYPT = 3. MessageSecurity stores them in
     * its low 16 bits.
     */
    private int code;

    Operation(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
