/*
 * Describes running one action of a posted notification. It holds the notification id, the action
 * index, whether the action is undoable and whether it starts as a service, plus the pending
 * intent kept by the base class. Its undo flag and index vary, where OpenMessage fixes them.
 */
package app.notifications.action;

import android.app.PendingIntent;
import android.content.Intent;

import java.util.Locale;

public class RunAction extends BaseNotificationAction implements ActionDetails {
    private boolean startAsService;
    private int actionIndex;
    private int notificationId;
    private boolean undoable;

    public RunAction(final int notificationId, final boolean startAsService, final int actionIndex,
                     final boolean undoable, final PendingIntent pendingIntent) {
        super("RunAction", pendingIntent);

        this.notificationId = notificationId;
        this.startAsService = startAsService;
        this.actionIndex = actionIndex;
        this.undoable = undoable;
    }

    public static boolean isValid(Intent intent) {
        // Only the notification id extra is checked; the index, flags and pending intent arrive
        // through the constructor.
        return IntentExtras.hasNotificationId(intent);
    }

    @Override
    public int getNotificationId() {
        return notificationId;
    }

    @Override
    public boolean isUndoable() {
        return undoable;
    }

    @Override
    public boolean isStartAsService() {
        return startAsService;
    }

    @Override
    public int getActionIndex() {
        return actionIndex;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s ( not#=%d, svc?=%b, act#=%d, undo?=%b, finish=%s )",
                getTag(),
                notificationId,
                startAsService,
                actionIndex,
                undoable,
                getPendingIntent());

    }

}
