/*
 * Carries a notification action that can be undone within a timeout. createIntent wraps the
 * original action intent: it copies its extras and records its component, action, menu item id,
 * label and start mode, plus an undo icon, a five-second timeout and the undo type. The
 * constructor reads those extras back into public final fields, and isValid checks that every one
 * of them is present. checkSkipUndo decides, from the undo type and two delete settings, whether
 * the original intent is used instead of the undoable one.
 */
package app.notifications.action;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.log.Logger;

import com.garrobex.hub.R;
import com.garrobex.hub.notifications.NotificationChannelHelper;
import com.garrobex.menu.MenuItemDetails;

public class StartUndoableAction extends BaseNotificationAction {
    @SuppressWarnings("WeakerAccess")
    public final Intent intent;
    @SuppressWarnings("WeakerAccess")
    public final int notificationId;
    @SuppressWarnings("WeakerAccess")
    public final ComponentName originalComponent;
    @SuppressWarnings("WeakerAccess")
    public final String originalAction;
    @SuppressWarnings("WeakerAccess")
    public final int originalActionId;
    @SuppressWarnings("WeakerAccess")
    public final boolean startAsService;
    @SuppressWarnings("WeakerAccess")
    public final String originalLabel;
    @SuppressWarnings("WeakerAccess")
    public final int originalLabelResource;
    @SuppressWarnings("WeakerAccess")
    public final int newIconResource;
    @SuppressWarnings("WeakerAccess")
    public final int timeoutSeconds;
    public final UndoType undoType;

    public StartUndoableAction(final Intent mIntent) {
        super("StartUndoableAction");

        this.intent = mIntent;

        // Every int extra here falls back to -1 when absent, while the start mode defaults to
        // true; isValid reports which extra is missing.
        notificationId = mIntent.getIntExtra("com.garrobex.intent.extra.NOTIFICATION_ID", -1);
        // ComponentName needs non-null package and class names. When the original intent had no
        // component, createIntent stores empty strings, so such intents still pass isValid and
        // build here.
        originalComponent = new ComponentName(
                mIntent.getStringExtra("com.garrobex.intent.extra.EXTRA_ORIGINAL_COMPONENT_PKG"),
                mIntent.getStringExtra("com.garrobex.intent.extra.EXTRA_ORIGINAL_COMPONENT_CLS"));
        originalAction = mIntent.getStringExtra("com.garrobex.intent.extra.EXTRA_ORIGINAL_ACTION");
        originalActionId = mIntent.getIntExtra("com.garrobex.intent.extra.EXTRA_ORIGINAL_ACTION_ID", -1);
        startAsService = mIntent.getBooleanExtra("com.garrobex.intent.extra.EXTRA_ORIGINAL_START_AS_SERVICE", true);
        originalLabel = mIntent.getStringExtra("com.garrobex.intent.extra.EXTRA_ORIGINAL_LABEL");
        originalLabelResource = mIntent.getIntExtra("com.garrobex.intent.extra.EXTRA_ORIGINAL_LABEL_RESOURCE", -1);
        newIconResource = mIntent.getIntExtra("com.garrobex.intent.extra.EXTRA_NEW_ICON_RESOURCE", -1);
        timeoutSeconds = mIntent.getIntExtra("com.garrobex.intent.extra.EXTRA_TIMEOUT_LENGTH_SECONDS", -1);
        // valueOf throws when the extra is missing or is not the name of a constant, so only
        // intents holding STANDARD or DELETE can become this action.
        undoType = UndoType.valueOf(mIntent.getStringExtra("com.garrobex.intent.extra.EXTRA_CHECK_SKIP_UNDO_TYPE"));
    }

    public static Intent createIntent(final Context context,
                                      final Intent originalIntent,
                                      final int menuItemId, final MenuItemDetails menuItem,
                                      final UndoType undoType) {
        // No component or flags are set, so the intent is resolved by its action alone.
        final Intent intent = new Intent("com.garrobex.intent.action.PIM_NOTIFICATION_UNDOABLE_ACTION_START");
        // Copies the original extras first, so the keys added next replace any same-named ones it
        // carried.
        intent.putExtras(originalIntent);
        intent.putExtra("com.garrobex.intent.extra.MODIFIES_NOTIFICATION", true);
        intent.putExtra("com.garrobex.intent.extra.EXTRA_ORIGINAL_COMPONENT_PKG",
                originalIntent.getComponent() != null ?
                        originalIntent.getComponent().getPackageName() : "");
        intent.putExtra("com.garrobex.intent.extra.EXTRA_ORIGINAL_COMPONENT_CLS",
                originalIntent.getComponent() != null ?
                        originalIntent.getComponent().getClassName() : "");
        intent.putExtra("com.garrobex.intent.extra.EXTRA_ORIGINAL_ACTION", originalIntent.getAction());
        intent.putExtra("com.garrobex.intent.extra.EXTRA_ORIGINAL_ACTION_ID", menuItemId);
        intent.putExtra("com.garrobex.intent.extra.EXTRA_ORIGINAL_START_AS_SERVICE", menuItem.isStartAsService());
        intent.putExtra("com.garrobex.intent.extra.EXTRA_ORIGINAL_LABEL", menuItem.getLabel(context).toString());
        intent.putExtra("com.garrobex.intent.extra.EXTRA_ORIGINAL_LABEL_RESOURCE", menuItem.getLabelResource(context));
        // The icon resource and five-second timeout are fixed; the constructor reads them back as
        // newIconResource and timeoutSeconds.
        intent.putExtra("com.garrobex.intent.extra.EXTRA_NEW_ICON_RESOURCE", R.drawable.ic_undo_black_24dp);
        intent.putExtra("com.garrobex.intent.extra.EXTRA_TIMEOUT_LENGTH_SECONDS", 5);
        // Stored by name so the constructor can rebuild the enum with valueOf.
        intent.putExtra("com.garrobex.intent.extra.EXTRA_CHECK_SKIP_UNDO_TYPE", undoType.name());

        return intent;
    }

    /**
     * Get the data Uri associated with the ActionUndoableStart.
     *
     * @return the data Uri associated with the ActionUndoableStart.
     */
    private Uri getData() {
        return intent.getData();
    }

    /**
     * Get the type associated with this ActionUndoableStart
     *
     * @return the type associated with this ActionUndoableStart
     */
    private String getType() {
        return intent.getType();
    }

    private static boolean hasExtra(Intent intent, String extra) {
        // Logs the name of the missing extra, so isValid, which stops at the first failure,
        // reports only one key per call.
        if (!intent.hasExtra(extra)) {
            Logger.error("NOTIF", "StartUndoableActionTask - Intent is missing the %s extra (it cannot be used to build an StartUndoableActionTask)", extra);
            return false;
        }
        return true;
    }

    public static boolean isValid(Intent intent) {
        // All eleven extras must be present, whatever their values. createIntent writes ten of
        // them itself; the notification id arrives only if the original intent's extras carried
        // it.
        return hasExtra(intent, "com.garrobex.intent.extra.NOTIFICATION_ID")
                && hasExtra(intent, "com.garrobex.intent.extra.EXTRA_ORIGINAL_COMPONENT_PKG")
                && hasExtra(intent, "com.garrobex.intent.extra.EXTRA_ORIGINAL_COMPONENT_CLS")
                && hasExtra(intent, "com.garrobex.intent.extra.EXTRA_ORIGINAL_ACTION")
                && hasExtra(intent, "com.garrobex.intent.extra.EXTRA_ORIGINAL_ACTION_ID")
                && hasExtra(intent, "com.garrobex.intent.extra.EXTRA_ORIGINAL_START_AS_SERVICE")
                && hasExtra(intent, "com.garrobex.intent.extra.EXTRA_ORIGINAL_LABEL")
                && hasExtra(intent, "com.garrobex.intent.extra.EXTRA_ORIGINAL_LABEL_RESOURCE")
                && hasExtra(intent, "com.garrobex.intent.extra.EXTRA_NEW_ICON_RESOURCE")
                && hasExtra(intent, "com.garrobex.intent.extra.EXTRA_TIMEOUT_LENGTH_SECONDS")
                && hasExtra(intent, "com.garrobex.intent.extra.EXTRA_CHECK_SKIP_UNDO_TYPE")
                ;
    }

    public enum UndoType {
        STANDARD,
        DELETE
    }

    public boolean checkSkipUndo(final Context context) {
        final boolean check;
        // STANDARD takes the default branch and yields false; only DELETE consults the settings.
        switch (undoType) {
            case DELETE:
                final boolean promptOn = NotificationChannelHelper.isDeletePromptMode(context);
                final boolean confirmOn = NotificationChannelHelper.isDeleteMessageConfirmEnabled(context);
                // Either setting being on returns true and the original intent is used; with both
                // off the result is false and the undoable intent is used. For example, prompt off
                // and confirm on gives true.
                if (promptOn || confirmOn) {
                    Logger.debug("NOTIF", "checkSkipUndo using the original intent delete promptOn=%b confirmOn=%b", promptOn, confirmOn);
                    check = true;
                } else {
                    Logger.debug("NOTIF", "checkSkipUndo using the undoable intent");
                    check = false;
                }
                break;

            default:
                check = false;
                break;
        }
        return check;
    }

    @Override
    public String toString() {
        // Builds the string by concatenation and calls originalComponent.toString, which is never
        // null once construction succeeds.
        return getTag() + " ( not#=" + notificationId
                + " cmp=" + originalComponent.toString()
                + " act=" + originalAction
                + " act#=" + originalActionId
                + " svc?=" + startAsService
                + " data=" + getData()
                + " type=" + getType()
                + " lbl=" + originalLabel
                + " lbl#=" + originalLabelResource
                + " icon#=" + newIconResource
                + " secs=" + timeoutSeconds
                + " csut=" + undoType
                + " )";
    }

}
