/*
 * Maps numeric result codes to named outcomes, and fromCode turns a code back into its constant.
 */
package app.security;

public enum ErrorCode {
    SUCCESS(0),
    GENERAL_FAILURE (1),
    NO_PRIVATE_KEY (11),
    CERTMGR_STORE_DOES_NOT_EXIST (37),
    CERTMGR_ACCESS_DENIED (38),
    NO_SMARTCARD_READER (39),
    NO_SMARTCARD (40),
    BAD_SMARTCARD (41),
    SMARTCARD_LOCKED (42),
    SMARTCARD_BUSY (43),
    SMARTCARD_USER_CANCEL (44),
    SMARTCARD_TIMEOUT (45),
    SMARTCARD_DRIVER_FAILURE (46),

    UNABLE_TO_DOWNLOAD_ATTACHMENT(100),
    SECURE_EMAIL_ATTACHMENT_NOT_FOUND(101),
    RECEIPT_NOT_SUPPORTED(102),
    PGP_NOT_SUPPORTED(103),
    SECURE_EMAIL_NOT_AVAILABLE(104),
    SECURE_EMAIL_NOT_AVAILABLE_SIG(105),
    PROCESSOR_NOT_SUPPORTED(106);


    /**
     * Scans every constant in declaration order; a code with no match, such as 2, yields
     * GENERAL_FAILURE rather than null.
     */
    public static ErrorCode fromCode(int code) {
        for (ErrorCode type : values()) {
            if (type.getCode() == code) {
                return type;
            }
        }

        return GENERAL_FAILURE;
    }

    /**
     * Codes are not contiguous, so a constant's ordinal is not its code.
     */
    private int code;

    private ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
