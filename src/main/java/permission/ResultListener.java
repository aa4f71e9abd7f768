package permission;

/**
 * Told by ConciergeManager when the licence state of a package changed.
 */
public interface ResultListener {

    void onLicenseStateChanged(String packageName);
}
