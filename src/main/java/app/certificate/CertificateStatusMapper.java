package app.certificate;

/**
 * Status of a certificate, as the decoded-info provider's certificate_status column gives it.
 * fromValue returns CERTIFICATE_STATUS_BAD for a code it does not know.
 */
public enum CertificateStatusMapper {
    CERTIFICATE_STATUS_GOOD(0),
    CERTIFICATE_STATUS_PENDING(1),
    CERTIFICATE_STATUS_BAD(2);

    private final int code;

    CertificateStatusMapper(int code) {
        this.code = code;
    }

    public static CertificateStatusMapper fromValue(int code) {
        for (CertificateStatusMapper status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return CERTIFICATE_STATUS_BAD;
    }
}
