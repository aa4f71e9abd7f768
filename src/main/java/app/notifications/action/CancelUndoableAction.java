/*
 * Carries the id of a notification whose pending undoable action should be cancelled. createIntent
 * builds the intent, and the constructor reads the id back from it.
 */
package app.notifications.action;

import android.content.Context;
import android.content.Intent;

import com.garrobex.hub.notifications.NotificationActivity;

import java.util.Locale;

public class CancelUndoableAction extends BaseNotificationAction {
    @SuppressWarnings("WeakerAccess")
    public final int notificationId;

    public CancelUndoableAction(final Intent mIntent) {
        super("CancelUndoableAction");

        // Falls back to -1 when the extra is absent; isValid reports whether the extra is there.
        notificationId = mIntent.getIntExtra("com.garrobex.intent.extra.NOTIFICATION_ID", -1);
    }

    public static Intent createIntent(final Context context, final int notificationId) {
        // Targets NotificationActivity explicitly and clears all flags with setFlags(0). The
        // modifies-notification extra is set to true alongside the id.
        final Intent intent = new Intent(context, NotificationActivity.class);
        //noinspection SpellCheckingInspection
        intent.setAction("com.garrobex.intent.action.PIM_NOTIFICATION_UNDOABLE_ACTION_CANCEL");
        intent.setFlags(0);
        intent.putExtra("com.garrobex.intent.extra.MODIFIES_NOTIFICATION", true);
        intent.putExtra("com.garrobex.intent.extra.NOTIFICATION_ID", notificationId);
        return intent;
    }

    public static boolean isValid(Intent intent) {
        return IntentExtras.hasNotificationId(intent);
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s ( not#=%d )",
                getTag(),
                notificationId);

    }
}
