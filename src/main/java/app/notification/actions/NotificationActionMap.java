package app.notification.actions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import com.garrobex.hub.R;
import com.garrobex.hub.notifications.NotificationChannelHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Maps each of the four notification action positions to the intent actions that can fill it.
 * Position 0 is always the default group. Positions 1 to 3 come from user preferences.
 */
class NotificationActionMap {

    private static final List<String> defaultActions = Arrays.asList(
            "android.intent.action.VIEW",
            "com.garrobex.intent.action.PIM_LAUNCH_ACCOUNT_VIEW",
            "com.garrobex.bbsis.notification.NOTIFICATION_TRIGGER",
            "com.bbm.enterprise.intent.action.ACTION_OPEN_CONVERSATION",
            "com.garrobex.email.COMPOSE"
    );
    private static final List<String> replyActions = Arrays.asList(
            "com.garrobex.intent.action.PIM_MESSAGE_ACTION_REPLY",
            "com.garrobex.intent.action.PIM_ACTION_PLACE_CALL"
    );
    private static final List<String> replyAllActions = Collections.singletonList(
            "com.garrobex.intent.action.PIM_MESSAGE_ACTION_REPLY_ALL"
    );
    private static final List<String> snoozeActions = Collections.singletonList(
            "com.garrobex.action.Snooze"
    );
    private static final List<String> deleteActions = Collections.singletonList(
            "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE"
    );
    private static final List<String> flagActions = Collections.singletonList(
            "com.garrobex.intent.action.PIM_MESSAGE_ACTION_FLAG"
    );
    private static final List<String> fileActions = Collections.singletonList(
            "com.garrobex.intent.action.PIM_MESSAGE_ACTION_FILE"
    );
    private static final List<String> muteActions = Collections.singletonList(
            "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MUTE"
    );
    private static final List<String> markReadActions = Collections.singletonList(
            "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_READ"
    );

    private final Resources resources;
    private final SharedPreferences preferences;
    private final HashMap<Integer, List<String>> actionsByPosition;

    /**
     * The preference keys are static and shared by all instances. loadKeys fills them once per
     * process, and resourcesLoaded stops it from reading them again.
     */
    private static boolean resourcesLoaded = false;
    private static String replyKey = null;
    private static String replyAllKey = null;
    private static String snoozeKey = null;
    private static String deleteKey = null;
    private static String flagKey = null;
    private static String fileKey = null;
    private static String muteKey = null;
    private static String markReadKey = null;

    /**
     * The lint hint to use SparseArray is silenced, so a HashMap keyed by boxed Integer is used.
     */
    @SuppressLint("UseSparseArrays")
    NotificationActionMap(Context context) {
        resources = context.getResources();
        preferences = NotificationChannelHelper.getDefaultPreferences(context);
        // Must run before the positions are filled, because getActionsForPref compares the stored
        // values against these keys.
        loadKeys(resources);

        actionsByPosition = new HashMap<>();
        actionsByPosition.put(0, defaultActions);
        // If the user has chosen nothing, position 1 gets reply all, 2 gets snooze and 3 gets
        // delete.
        actionsByPosition.put(1, getActionsForPref(R.string.pref_key_notif_action_1, replyAllKey));
        actionsByPosition.put(2, getActionsForPref(R.string.pref_key_notif_action_2, snoozeKey));
        actionsByPosition.put(3, getActionsForPref(R.string.pref_key_notif_action_3, deleteKey));
    }

    /**
     * Reads the stored choice for one position and falls back to defaultActionPref when it is
     * unset. A value that matches no known key yields defaultActions, so a position never ends up
     * without actions.
     */
    private List<String> getActionsForPref(int pref, String defaultActionPref) {
        String prefKey = resources.getString(pref);
        String actionPref = preferences.getString(prefKey, defaultActionPref);

        if (TextUtils.equals(actionPref, replyKey)) {
            return replyActions;
        } else if (TextUtils.equals(actionPref, replyAllKey)) {
            return replyAllActions;
        } else if (TextUtils.equals(actionPref, snoozeKey)) {
            return snoozeActions;
        } else if (TextUtils.equals(actionPref, deleteKey)) {
            return deleteActions;
        } else if (TextUtils.equals(actionPref, flagKey)) {
            return flagActions;
        } else if (TextUtils.equals(actionPref, fileKey)) {
            return fileActions;
        } else if (TextUtils.equals(actionPref, muteKey)) {
            return muteActions;
        } else if (TextUtils.equals(actionPref, markReadKey)) {
            return markReadActions;
        } else {
            return defaultActions;
        }
    }

    static boolean isDefaultAction(String action) {
        return defaultActions.contains(action);
    }

    /**
     * Only the first call in the process reads the strings. Later calls return at once, even when
     * given different Resources.
     */
    private static void loadKeys(Resources resources) {
        if (resourcesLoaded) {
            return;
        }
        replyKey = resources.getString(R.string.pref_key_notif_action_reply);
        replyAllKey = resources.getString(R.string.pref_key_notif_action_reply_all);
        snoozeKey = resources.getString(R.string.pref_key_notif_action_snooze);
        deleteKey = resources.getString(R.string.pref_key_notif_action_delete);
        flagKey = resources.getString(R.string.pref_key_notif_action_flag);
        fileKey = resources.getString(R.string.pref_key_notif_action_file);
        muteKey = resources.getString(R.string.pref_key_notif_action_mute);
        markReadKey = resources.getString(R.string.pref_key_notif_action_mark);
        resourcesLoaded = true;
    }

    /**
     * Returns the first position, 0 to 3, whose group contains action, or -1 if none does.
     * Position 0 is checked first, so a default action maps to 0 even if a later position also
     * fell back to defaultActions. The bound 4 must match the positions put in the constructor, or
     * get returns null.
     */
    int indexOfAction(String action) {
        for (int i = 0; i < 4; i++) {
            if (actionsByPosition.get(i).contains(action)) {
                return i;
            }
        }
        return -1;
    }
}
