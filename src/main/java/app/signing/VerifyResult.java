package app.signing;

/**
 * Result of verifying a message's signature, as the decoded-info provider's signature_status
 * column gives it. fromValue returns VERIFY_FAILURE for a code it does not know.
 */
public enum VerifyResult {
    VERIFY_SUCCESS(0),
    VERIFY_FAILURE(1),
    NO_SIGNATURE_FOUND(2),
    NO_CERTIFICATE_FOUND(3);

    private final int code;

    VerifyResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static VerifyResult fromValue(int code) {
        for (VerifyResult result : values()) {
            if (result.code == code) {
                return result;
            }
        }
        return VERIFY_FAILURE;
    }
}
