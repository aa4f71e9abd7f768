/*
 * Describes an action on a posted notification: its notification, action index, pending intent and
 * start mode.
 */
package app.notifications.action;

import android.app.PendingIntent;

public interface ActionDetails {
    int getNotificationId();

    boolean isUndoable();

    PendingIntent getPendingIntent();

    boolean isStartAsService();

    int getActionIndex();
}
