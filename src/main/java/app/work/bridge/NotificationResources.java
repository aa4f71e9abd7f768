package app.work.bridge;

public final class NotificationResources {
    // Resource id of the notification icon.
    public static final int iconResId;

    static {
        // The id is a fixed number, so it must match the resource table this code is built
        // against.
        iconResId = 2131034122;
    }
}
