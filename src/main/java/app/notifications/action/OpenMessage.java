/*
 * Describes opening the message behind a notification as ActionDetails. It reports itself as never
 * undoable with action index zero. It carries the pending intent given to the base class, plus
 * whether it is started as a service.
 */
package app.notifications.action;

import android.app.PendingIntent;
import android.content.Intent;

import java.util.Locale;

public class OpenMessage extends BaseNotificationAction implements ActionDetails {

    private int notificationId;
    private boolean startAsService;

    private PendingIntent finishIntent = null;

    public OpenMessage(int notificationId, boolean startAsService, PendingIntent pendingIntent) {
        super("OpenMessage", pendingIntent);

        this.notificationId = notificationId;
        this.startAsService = startAsService;
    }

    public static boolean isValid(Intent intent) {
        // Only the notification id extra is needed; the service flag and pending intent arrive
        // through the constructor.
        return IntentExtras.hasNotificationId(intent);
    }

    @Override
    public int getNotificationId() {
        return notificationId;
    }

    @Override
    public boolean isUndoable() {
        return false;
    }

    @Override
    public boolean isStartAsService() {
        return startAsService;
    }

    @Override
    public int getActionIndex() {
        // Fixed at 0 for every instance, unlike RunAction, which returns its constructor's index.
        return 0;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s ( notificationId=%d, startAsService=%b finishIntent=%s)",
                getTag(),
                notificationId,
                startAsService,
                getPendingIntent());

    }
}
