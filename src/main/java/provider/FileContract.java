package provider;

/**
 * The sync authority account syncs are requested under: the message provider's.
 */
public final class FileContract {

    public static final String AUTHORITY = AttachmentContract2.AUTHORITY;

    private FileContract() {
    }
}
