/*
 * Base of the action classes in this package. It holds the tag each subclass passes in and shows
 * in toString, plus an optional pending intent.
 */
package app.notifications.action;

import android.app.PendingIntent;

public class BaseNotificationAction {
    private final String tag;

    protected final PendingIntent pendingIntent;

    /**
     * Leaves pendingIntent null, so getPendingIntent returns null for such actions.
     */
    protected BaseNotificationAction(String tag) {
        this.tag = tag;
        pendingIntent = null;
    }

    protected BaseNotificationAction(String tag, final PendingIntent pendingIntent) {
        this.tag = tag;
        this.pendingIntent = pendingIntent;
    }

    protected String getTag() {
        return tag;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }
}
