/*
 * Requests deleting one posted notification by its integer id.
 */
package app.notifications.action;

import android.content.Intent;

import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class DeleteNotification extends BaseNotificationAction {
    private int notificationId;

    public DeleteNotification(final int notificationId) {
        super("Delete");

        this.notificationId = notificationId;
    }

    public static boolean isValid(Intent intent) {
        // Tests only for the extra's presence, so an intent whose notification id extra holds any
        // value, including -1, passes.
        return IntentExtras.hasNotificationId(intent);

    }

    @SuppressWarnings("unused")
    public int getNotificationId() {
        return notificationId;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s ( notificationId=%d )",
                getTag(),
                notificationId);
    }

}
