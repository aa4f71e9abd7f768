package swipe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.Toast;

import com.garrobex.hub.R;
import com.garrobex.hub.perspective.Perspective;
import com.garrobex.hub.perspective.PerspectiveManager;
import com.garrobex.hub.perspective.PerspectiveView;
import com.garrobex.hub.settings.SettingsPreferences;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import app.bootstrap.CursorItemClassifier;
import app.bootstrap.HideUtils;
import app.bootstrap.SnoozeUtils;
import app.list.item.SwipeStateListener;
import app.log.Logger;
import app.menu.MenuItemBuilder;
import app.swipe.callback.SwipeItemListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Strategy used to define swipe action.
 */
public class SwipeHandler {
    private static final String TAG="CustomSwipeHandler";

    private Context context;
    private MenuItemBuilder menuItemFactory;

    /**
     * Maps item URI to the action prepared by the last onSwipeLeft/onSwipeRight for it.
     * createSwipeAction removes the entry, so each prepared action is used at most once.
     */
    private Map<String, PendingAction> pendingActions = new HashMap<>();

    private ActionConfig leftConfig = new ActionConfig();
    private ActionConfig rightConfig = new ActionConfig();

    /**
     * URI of the item whose swipe has an activity or service in progress. While non-null, both
     * onSwipe methods ignore every item, not just this one.
     */
    public String swipedItemUri;

    private final PerspectiveManager perspective;


    public SwipeHandler(Context context, MenuItemBuilder menuItemFactory, PerspectiveManager perspective) {
        this.context = context;
        this.menuItemFactory = menuItemFactory;
        this.perspective = perspective;
    }

    /**
     * Resolve the actionId from config for the item's current state.
     *
     * @param config
     *            config to get actionId from
     * @param cursor
     *            item cursor
     * @return actionId
     */
    private int resolveActionId(ActionConfig config, Cursor cursor) {
        // Only ids 2, 6, 15 and 42 have an alternate; any other id is returned unchanged. With id
        // 2, a state that has bit 0x80 set keeps 2, and a state without it gives 3.
        int actionId = config.actionId;
        long state = cursor.getLong(cursor.getColumnIndex("state"));
        // The alternate action depends on the item's state bits
        switch(actionId) {
            case 2:
                if ((state & 0x80L) == 0) {
                    actionId = 3;
                }
                break;
            case 6:
                if ((state & 0x4000L) != 0) {
                    actionId = 7;
                }
                break;
            case 15:
                if ((state & 0x200000L) != 0) {
                    actionId = 58;
                }
                break;
            case 42:
                // system_state is optional; when the cursor lacks it, 42 is kept.
                final int systemStateIndex = cursor.getColumnIndex("system_state");
                if (systemStateIndex != -1) {
                    final long systemState = cursor.getLong(systemStateIndex);
                    if (SnoozeUtils.isUnsnoozeState(systemState)) {
                        actionId = 43;
                    }
                }
                break;
        }
        return actionId;
    }

    /**
     * Runs the menu action as defined by the intent.
     *
     * @param uri
     *            item URI.
     * @param details the menu details/intent for this item.
     * @param intent the menu's intent.
     */
    private void launchMenuAction(String uri, MenuItemDetails details, Intent intent) {
        // The unsnooze action is sent with the snooze intent action.
        final int action = details.getAction();
        if (action == 43) {
            intent.setAction("com.garrobex.action.Snooze");
        }

        ProfileValue profile = details.getProfile();
        if (profile != null) {
            // The item's own profile goes into the extra before the launch profile may be replaced
            // by the current profile below.
            intent.putExtra("item_profile_value", profile.serialNumber);
        }

        // Snooze, unsnooze and file actions run in the current profile.
        if (action == 42 || action == 43 || action == 8 || profile == null) {
            profile = ProfileManager.getCurrentProfile(context.getApplicationContext());
        }

        if (intent != null) {
            try {
                if (details.isStartAsService()) {
                    // Delete (1) and file (8) should open an activity. When they run as a service,
                    // the in-progress marker is cleared here so it does not block later swipes.
                    // endSwipeFor is only called for these two ids.
                    if ((action == 1 || action == 8) && endSwipeFor(uri)) {
                        Logger.warn(TAG, "Expected menu action %s for %s to open an activity, but a " +
                                "service call was used instead.  Clearing the swipe activity in progress",
                                intent.getAction(), uri);
                    }
                    ProfileManager.startForegroundService(context, profile, intent);
                } else {
                    // The cast requires context to be an Activity. A ClassCastException, like any
                    // launch failure, is caught below and shown as a short toast.
                    ProfileManager.startActivityForResult((Activity) context, profile, intent, 3, null);
                }

            } catch (Exception e) {
                Logger.error(TAG, e, "Failed to start intent for menu action %s for %s", intent.getAction(), uri);
                String message = context.getString(R.string.commonui_swipe_gesture_not_available);
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Retrieve details of swipe items. Retrieve menu for given cursor.
     *
     * @param cursor
     *            - cursor
     * @param actionId
     *            - action id
     */
    private PendingAction refreshItem(Cursor cursor, int actionId) {
        String uri = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
        // The stale entry is dropped first, so an item whose supported action is not allowed ends
        // with no entry and getActionId returns 0.
        pendingActions.remove(uri);

        PendingAction action = null;

        // Supported actions are stored with only an id, and only when allowed for the perspective.
        // Others are looked up in the item's menu and always stored.
        if (CursorItemClassifier.isSupportedAction(cursor, actionId)) {
            if (CursorItemClassifier.isItemActionAllowed(cursor, actionId, perspective)) {
                action = new PendingAction();
                action.actionId = actionId;
                pendingActions.put(uri, action);
            }
        } else {
            action = new PendingAction();
            action.details = menuItemFactory.findDetailsForCursor(cursor, actionId);
            // -1 marks that no menu entry was found; callers treat negative ids as not swipable.
            action.actionId = action.details != null ? action.details.getAction() : -1;
            pendingActions.put(uri, action);
        }
        return action;
    }

    /**
     * Configure icons to show during swipe.
     *
     * @param config
     *            swipe config
     */
    private void configureAction(ActionConfig config) {
        int iconId = -1;
        int altIconId = -1;
        int colorId = -1;
        // A name matching no case leaves iconId at -1, so nothing below is assigned and config
        // keeps its earlier actionId.
        int actionId = 0;

        switch (config.actionName) {
            case "file":
                iconId = R.drawable.commonui_ic_folder_white_24dp;
                colorId = R.color.Emerald;
                actionId = 8;
                break;
            case "snooze":
                iconId = R.drawable.commonui_ic_alarm_white_24dp;
                altIconId = R.drawable.commonui_ic_alarm_white_24dp;
                colorId = R.color.commonui_app_default_left_color;
                actionId = 42; // May be changed for each item
                break;
            case "flag":
                iconId = R.drawable.commonui_ic_flag_white_24dp;
                altIconId = R.drawable.commonui_ic_flag_white_24dp;
                colorId = R.color.SaffronOrange_600;
                actionId = 6;
                break;
            case "mute":
                iconId = R.drawable.commonui_ic_dnd_forwardslash_white_24dp;
                altIconId = R.drawable.commonui_ic_dnd_forwardslash_white_24dp;
                colorId = R.color.WinsorViolet;
                actionId = 15;
                break;
            case "delete":
                iconId = R.drawable.commonui_ic_delete_white;
                altIconId = -1;
                colorId = R.color.commonui_app_default_right_color;
                actionId = 1;
                break;
            case "mark":
                iconId = R.drawable.commonui_ic_drafts_white_24dp;
                altIconId = R.drawable.commonui_ic_markunread_white_24dp;
                colorId = R.color.CeruleanBlue;
                actionId = 2;
                break;
            case "quick_file":
                iconId = R.drawable.commonui_ic_quick_file_grey600_24dp;
                altIconId = -1;
                colorId = R.color.LimePopsicle;
                actionId = 19;
                break;
        }
        Resources resources = context.getResources();
        if (iconId != -1 && resources != null) {
            config.icon = BitmapFactory.decodeResource(resources, iconId);
            config.color = resources.getColor(colorId);
            if (altIconId != -1) {
                config.altIcon = BitmapFactory.decodeResource(resources, altIconId);
            }
            config.actionId = actionId;
        }
    }

    /**
     * Returns true only if an entry was present.
     */
    public boolean clearItem(String uri) {
        return pendingActions.remove(uri) != null;
    }

    /**
     * Clear swipe activity for given item.
     *
     * @param uri
     *            to clear
     * @return true if it was reset
     */
    public boolean endSwipeFor(String uri) {
        // Clears the marker only when this URI holds it; other URIs leave it untouched.
        if (isSwipeInProgressFor(uri)) {
            swipedItemUri = null;
            return true;
        }
        return false;
    }

    /**
     * Get action for given item.
     *
     * @param cursor
     *            item to get action for
     * @return item's action
     */
    public int getActionId(Cursor cursor) {
        String uri = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
        PendingAction action = null;
        if (!TextUtils.isEmpty(uri)) {
            action = pendingActions.get(uri);
        }
        // A missing URI, no entry or a negative id all give 0.
        return (action != null && action.actionId >= 0) ? action.actionId : 0;
    }

    /**
     * Get if swipe activity is in progress.
     *
     * @param uri
     *            to check
     * @return true if activity is in progress
     */
    public boolean isSwipeInProgressFor(String uri) {
        return swipedItemUri != null && swipedItemUri.equals(uri);
    }

    /**
     * Create swipe action for passed item.
     *
     * @param cursor
     *            item's cursor to prepare swipe for
     * @param ui
     *            provider to be updated on swipe result
     * @param swipeItemListener
     *            provider
     * @return swipe action or null
     */
    public SwipeActionListener createSwipeAction(Cursor cursor, SwipeStateListener ui,
            SwipeItemListener swipeItemListener, boolean isLeftToRight, PerspectiveView perspectiveHandler,
            Perspective perspective) {
        String uri = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
        long accountId = cursor.getLong(cursor.getColumnIndex("account_id"));
        String mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
        PendingAction action = null;
        if (!TextUtils.isEmpty(uri)) {
            action = pendingActions.remove(uri);
        }

        // Menu-based actions launch at once, and the caller gets no listener for them.
        if (action != null && action.details != null) {
            startMenuAction(uri, action.details);
            return null;
        }

        if (action != null && action.actionId >= 0) {
            List<RequestedItem> items = menuItemFactory.readRequestedItems(cursor);
            // Delete and quick file have their own undoable actions; the others go through the
            // menu action.
            ProfileValue profile = ProfileManager.getProfileFromCursor(context, cursor);
            if (action.actionId == 1) {
                return new DeleteSwipeAction(this.context, action.actionId, isLeftToRight, uri, mimeType, accountId,
                        profile, items, this.menuItemFactory, ui, swipeItemListener, this, perspectiveHandler,
                        perspective, new HideUtils(context, new SettingsPreferences(context)), true, false);
            }
            if (action.actionId == 19) {
                return new QuickFileSwipeAction(this.context, action.actionId, isLeftToRight, uri, mimeType, accountId,
                        profile, items, this.menuItemFactory, ui, swipeItemListener, this, perspectiveHandler,
                        perspective, true, this.perspective);
            }

            return new MenuSwipeAction(this.context, action.actionId, isLeftToRight, uri, mimeType, accountId, items,
                    !isSwipeInProgressFor(uri), this.menuItemFactory, ui, swipeItemListener, this,
                    perspectiveHandler, perspective);
        }
        return null;
    }

    public void startMenuAction(String uri, MenuItemDetails details) {
        // Null details, or details without an intent, fall back to the "not available" toast.
        Intent intent = details != null ? details.getIntent() : null;
        if (intent != null) {
            launchMenuAction(uri, details, intent);
        } else {
            String message = context.getString(R.string.commonui_swipe_gesture_not_available);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Update UI for left swipe.
     *
     * @param cursor
     *            item to swipe left on
     * @param ui
     *            provider to update on swipe end
     * @return action for the item
     */
    public int onSwipeLeft(Cursor cursor, SwipeStateListener ui, boolean ignoreSwipeStates) {
        int actionId = resolveActionId(leftConfig, cursor);

        // A differing id means resolveActionId chose the alternate. Delete (1) and quick file (19)
        // have no altIcon, but resolveActionId never changes those ids, so they always show the
        // primary icon.
        if (actionId != leftConfig.actionId) {
            ui.setLeftIcon(leftConfig.altIcon, leftConfig.color);
        } else {
            ui.setLeftIcon(leftConfig.icon, leftConfig.color);
        }

        boolean swipable = false;
        int action = -1;
        // Nothing is refreshed while any swipe activity is in progress or the caller asks to
        // ignore swipe states, so the side is disabled and -1 returned. The icon above is still
        // set.
        if (swipedItemUri != null || ignoreSwipeStates) {
            Logger.info(TAG, "Swipe left ignored - %s",
                        swipedItemUri != null ? "activity in progress" : "item already swiped");
        } else {
            PendingAction pending = refreshItem(cursor, actionId);
            if (pending != null) {
                action = pending.actionId;
                // Zero counts as swipable; only negative ids disable the side.
                swipable = action >= 0;
            }
        }
        ui.setLeftSwipeEnabled(swipable);
        return action;
    }

    /**
     * Update state for swipe right gesture.
     *
     * @param cursor
     *            to get attributes from
     * @param ui
     *            to update
     * @return action for side
     */
    public int onSwipeRight(Cursor cursor, SwipeStateListener ui, boolean ignoreSwipeStates) {
        int actionId = resolveActionId(rightConfig, cursor);

        // Mirrors onSwipeLeft for the right side.
        if (actionId != rightConfig.actionId) {
            ui.setRightIcon(rightConfig.altIcon, rightConfig.color);
        } else {
            ui.setRightIcon(rightConfig.icon, rightConfig.color);
        }

        boolean swipable = false;
        int action = -1;
        if (swipedItemUri != null || ignoreSwipeStates) {
            Logger.info(TAG, "Swipe right ignored - %s",
                        swipedItemUri != null ? "activity in progress for " + swipedItemUri
                            : "item already swiped");
        } else {
            PendingAction pending = refreshItem(cursor, actionId);
            if (pending != null) {
                action = pending.actionId;
                swipable = action >= 0;
            }
        }
        ui.setRightSwipeEnabled(swipable);
        return action;
    }

    /**
     * Holds either a bare id for a supported action, or menu details whose action id is -1 when
     * none were found.
     */
    private static class PendingAction {
        int actionId;
        MenuItemDetails details;
    }

    private static class ActionConfig {
        String actionName;
        Bitmap icon, altIcon;
        int actionId;
        int color;
    }

    public void applySettings(SettingsPreferences prefs) {
        leftConfig.actionName = prefs.getLeftSwipe();
        rightConfig.actionName = prefs.getRightSwipe();

        // Clears icons and colours so a side whose new name matches no case shows no stale bitmap.
        // actionId is reset to its initial value too, so such a side keeps no earlier action.
        rightConfig.icon = leftConfig.icon = rightConfig.altIcon = leftConfig.altIcon = null;
        rightConfig.color = leftConfig.color = 0;
        rightConfig.actionId = leftConfig.actionId = 0;

        configureAction(leftConfig);
        configureAction(rightConfig);
    }
}
