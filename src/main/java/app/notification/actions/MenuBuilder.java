/*
 * Builds the actions for one notification. build calls loadMenuItems, which either sets a summary
 * item alone or takes the notification's stored menu list and sorts its items into a fixed array
 * of slots. When no list is stored, one is generated through MenuService and stored. Slot 0
 * becomes the launch intent, and slots 1 to 3 the view, reply and delete actions. Read-receipt
 * items are wrapped, alarm items get their service flag, and delete items are replaced by undoable
 * ones, which are kept in a second stored list keyed by original action. The datastore and
 * notification id scope every read and write.
 */
package app.notification.actions;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.hub.R;
import com.garrobex.hub.notifications.NotificationChannelHelper;
import com.garrobex.hub.notifications.NotificationService;
import com.garrobex.hub.notifications.datastore.NotificationDataStore;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.bootstrap.SnoozeUtils;
import app.log.Logger;
import app.notifications.action.StartUndoableAction;
import menu.MenuService;

public class MenuBuilder {
    private final int notificationId;
    private final NotificationDataStore datastore;
    /**
     * When false, delete items are never made undoable and stored undoable items are not applied.
     */
    private final boolean undoable;
    /**
     * True only for the expired-snooze MIME type. It shrinks the slot array to two and switches
     * collection to collectSpecialItems.
     */
    private final boolean snoozeExpired;

    /**
     * Default MenuBuilder constructor.
     * @param datastore The notification data store object.
     * @param notificationId The id of the notification we&apos;re building the menu for.
     * @param mimeType The mime type of the notification being processed.
     */
    public MenuBuilder(final NotificationDataStore datastore, final int notificationId, final String mimeType) {
        // Defaults to treating delete items as undoable.
        this(datastore, notificationId, true, mimeType);
    }

    /**
     * MenuBuilder whose constructor controls making decisions based on whether or not the notification is undoable.
     * @param datastore The notification data store object.
     * @param notificationId The id of the notification we&apos;re building the menu for.
     * @param undoable Set to {@code true} to treat notifications as undoable, or to {@code false} to ignore undo menu items.
     * @param mimeType The mime type of the notification being processed.
     */
    public MenuBuilder(final NotificationDataStore datastore, final int notificationId, final boolean undoable, final String mimeType) {
        this.datastore = datastore;
        this.notificationId = notificationId;
        this.undoable = undoable;
        this.snoozeExpired = "vnd.bb.notification/vnd.bb.notification-expired-snooze".equals(mimeType);
    }

    /**
     * Runs after the caller has placed menuItem in its slot. A stored undoable item for the same
     * action replaces it and counts as nothing new. Otherwise, a newly made undoable delete
     * replaces it and is added to undoableItems, and true is returned so collectAndMap can count
     * it for saving. Returns false when undoable is off or when createUndoableDelete gives null.
     */
    private boolean applyUndoable(final MenuItemDetails[] menuArray, final Map<String, MenuItemDetails> undoableItems,
             final MenuItemDetails menuItem, final Intent intent, final String action, final int actionId) {
        if(undoable) {
            MenuItemDetails undoableItem = undoableItems.get(action);
            if(undoableItem != null) {
                logIntent(undoableItem.getIntent(), "Replacing original menu item with a new undoable one from the database");
                menuArray[actionId] = undoableItem;
            } else {
                undoableItem = createUndoableDelete(intent, actionId, menuItem);
                if(undoableItem != null) {
                    menuArray[actionId] = undoableItem;
                    undoableItems.put(action, undoableItem);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only menu action 42 is touched. It starts as a service when a default reminder value is
     * stored, and as an activity when none is. The return value tells collectSpecialItems the item
     * is an alarm item; collectAndMap uses only the side effect.
     */
    private boolean applyAlarmState(final MenuItemDetails menuItem) {
        int action = menuItem.getAction();

        // create alarm item
        if(action == 42) {
            Context context = NotificationService.getAppContext();
            if(SnoozeUtils.readDefaultReminderValue(context) == null) {
                menuItem.setStartAsService(false);
            } else {
                menuItem.setStartAsService(true);
            }

            return true;
        }

        return false;
    }

    private static void logIntent(final Intent intent, final String msg) {
        Logger.logIntent(TAG, intent, msg);
    }

    /**
     * The expired-snooze path never creates undoable items, so it reports 0 and nothing new is
     * saved.
     */
    private int collectItems(final MenuItemDetails[] menuArray, final List<MenuItemDetails> menuList,
            final NotificationActionMap actionMap, final Map<String, MenuItemDetails> undoableItems) {
        if (snoozeExpired) {
            collectSpecialItems(menuArray, menuList);
            return 0;
        }
        return collectAndMap(menuArray, menuList, actionMap, undoableItems);
    }

    /**
     * Fills the two-slot array: a default-action item goes to slot 0 and an action-42 item to slot
     * 1. A later match overwrites an earlier one in the same slot until both slots are filled,
     * when the loop stops. Items without an intent are skipped.
     */
    private void collectSpecialItems(final MenuItemDetails[] menuArray, final List<MenuItemDetails> menuList) {
        for (final MenuItemDetails menuItem : menuList) {
            final Intent intent = menuItem.getIntent();
            if (intent == null) {
                continue;
            }
            if (NotificationActionMap.isDefaultAction(intent.getAction())) {
                menuArray[0] = menuItem;
            } else if (applyAlarmState(menuItem)) {
                menuArray[1] = menuItem;
            }
            if (menuArray[0] != null &&
                    menuArray[1] != null) {
                break;
            }
        }
    }

    /**
     * Places each item in the slot NotificationActionMap gives for its intent action. Items with
     * no intent or no valid slot are dropped, and a later item for the same slot overwrites an
     * earlier one. Returns how many new undoable items were added, which decides whether the
     * undoable list is written back.
     */
    private int collectAndMap(final MenuItemDetails[] menuArray, final List<MenuItemDetails> menuList,
            final NotificationActionMap actionMap, final Map<String, MenuItemDetails> undoableItems) {
        int undoableItemsAdded = 0;
        for (final MenuItemDetails menuItem : menuList) {
            final Intent intent = menuItem.getIntent();

            if (intent == null) {
                continue;
            }

            final String action = intent.getAction();
            Logger.debug(TAG, "generateMenuList looking at menu item with action %s (startAsService=%b)", action, menuItem.isStartAsService());

            // Called for its side effect on the service flag; the result does not affect which
            // slot the item gets.
            applyAlarmState(menuItem);

            final int actionId = actionMap.indexOfAction(action);

            if (!isValidActionId(menuArray, action, actionId)) {
                continue;
            }

            // A menu action 2 item flagged for a read-receipt prompt is replaced by a wrapper that
            // opens the read-receipt screen.
            if (menuItem.getAction() == 2 && menuItem.getBooleanExtra(
                            "com.garrobex.intent.extra.REQUIRES_READ_RECEIPT_PROMPT", false)) {
                menuArray[actionId] = wrapReadReceipt(menuItem);
            } else {
                menuArray[actionId] = menuItem;
            }

            // Runs after the slot is set, so an undoable item can replace what was just placed.
            if(applyUndoable(menuArray, undoableItems, menuItem, intent, action, actionId)) {
                undoableItemsAdded++;
            }
        }
        return undoableItemsAdded;
    }

    /**
     * Accepts ids from 0 to length - 1. With four slots, 4 is logged as a warning and -1 (no
     * mapped action) only verbosely, and both are rejected.
     */
    private boolean isValidActionId(final MenuItemDetails[] menuArray, final String action, final int actionId) {
        if (actionId >= 0) {
            if (actionId < menuArray.length) {
                Logger.verbose(TAG, "MenuBuilder action %s is associated with notification actionId %d", action, actionId);
                return true;
            } else {
                Logger.warn(TAG, "MenuBuilder action %s (actionId %d) is too big to belong to any notification action button", action, actionId);
            }
        } else {
            Logger.verbose(TAG, "MenuBuilder action %s (actionId %d) is not associated with any notification actions", action, actionId);
        }
        return false;
    }

    /**
     * Falls back to the app's own launch intent, with the launch-as-service flag off.
     */
    private void addDefaultItem(Context context, final NotificationAction notificationAction) {
        Logger.info(TAG, "NAB.build: no default item found. Defaulting to Hub main view.");
        // The launch intent comes from the package manager's launch lookup for this app, and the
        // flag is cleared so it starts as an activity.
        notificationAction.setLaunchIntent(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        notificationAction.setLaunchAsService(false);
    }

    /**
     * Slot 1 feeds the view intent, icon, wear icon, label and as-service fields. A null slot
     * leaves them unset.
     */
    private void setActionSlot1(Context context, final NotificationAction notificationAction, final List<MenuItemDetails> menuItems) {
        if (menuItems.size() > 1) {
            MenuItemDetails slotAction = menuItems.get(1);
            if (slotAction != null) {
                notificationAction.setViewIntent(slotAction.getIntent());
                int action = slotAction.getAction();
                notificationAction.setViewIconRes(getIconRes(action));
                notificationAction.setViewWearIconRes(getWearIconRes(action));
                notificationAction.setViewLabel(getLabel(context, slotAction));
                notificationAction.setViewAsService(slotAction.isStartAsService());
            }
        }
    }

    /**
     * Slot 2 feeds the reply intent, icon, wear icon, label and as-service fields. A null slot
     * leaves them unset.
     */
    private void setActionSlot2(Context context, final NotificationAction notificationAction, final List<MenuItemDetails> menuItems) {
        // With the two-entry expired-snooze list this check fails, so no reply fields are set.
        if (menuItems.size() > 2) {
            MenuItemDetails slotAction = menuItems.get(2);
            if (slotAction != null) {
                notificationAction.setReplyIntent(slotAction.getIntent());
                int action = slotAction.getAction();
                notificationAction.setReplyIconRes(getIconRes(action));
                notificationAction.setReplyWearIconRes(getWearIconRes(action));
                notificationAction.setReplyLabel(getLabel(context, slotAction));
                notificationAction.setReplyAsService(slotAction.isStartAsService());
            }
        }
    }

    /**
     * Slot 3 feeds the delete intent, icon, wear icon, label and as-service fields. A null slot
     * leaves them unset.
     */
    private void setActionSlot3(Context context, final NotificationAction notificationAction, final List<MenuItemDetails> menuItems) {
        // Also fails for the two-entry list, leaving the delete fields unset.
        if (menuItems.size() > 3) {
            MenuItemDetails slotAction = menuItems.get(3);
            if (slotAction != null) {
                notificationAction.setDeleteIntent(slotAction.getIntent());
                int action = slotAction.getAction();
                notificationAction.setDeleteIconRes(getIconRes(action));
                notificationAction.setDeleteWearIconRes(getWearIconRes(action));
                notificationAction.setDeleteLabel(getLabel(context, slotAction));
                notificationAction.setDeleteAsService(slotAction.isStartAsService());
            }
        }
    }

    /**
     * Both icon getters share one mapping and differ only in choosing the wear variant.
     */
    private static int getIconRes(final int action) {
        return iconForAction(action, false);
    }

    public static int getWearIconRes(final int action) {
        return iconForAction(action, true);
    }

    /**
     * Changes the original intent in place: the first bundle of the tracking list, which must
     * exist, is merged into its extras and the list is removed. The original then rides inside a
     * new intent aimed at the read-receipt activity under "original_intent". Listeners are copied
     * onto the wrapper, and it is forced to start as an activity.
     */
    private MenuItemDetails wrapReadReceipt(final MenuItemDetails menuItem) {
        final Intent original = menuItem.getIntent();

        Bundle b = original.getExtras();
        if (b.containsKey("com.garrobex.intent.extra.TRACKING_BUNDLES_LIST")) {
            ArrayList<Bundle> trackingBundles = original.getParcelableArrayListExtra("com.garrobex.intent.extra.TRACKING_BUNDLES_LIST");

            final Bundle trackingData = trackingBundles.get(0);

            //Removing tracking list
            original.removeExtra("com.garrobex.intent.extra.TRACKING_BUNDLES_LIST");

            //Putting the tracked extras on the intent
            original.putExtras(trackingData);
        }

        //Setting component name to Read Receipt activity
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.garrobex.hub",
                "com.garrobex.emailviews.activity.ReadReceiptActivity"));

        intent.putExtra("original_intent", original);

        //Creating new MenuItemDetails
        final MenuItemDetails wrapper = new MenuItemDetails(intent, menuItem.getAction());

        //Adding listeners
        for (MenuItemDetails.MenuItemFilter mf : menuItem.getListeners()) {
            wrapper.replaceListener(mf);
        }

        //Ensure that this is not started as service
        wrapper.setStartAsService(false);

        return wrapper;
    }

    /**
     * Asks MenuService for the items matching the entity URI, MIME type, flags and account. The
     * result is stored as the notification's non-undoable list so later builds reuse it. A
     * NullPointerException is only logged: the empty list comes back if it struck before
     * generation finished, and the generated list if it struck while storing.
     */
    private List<MenuItemDetails> generateMenuItems(final String messageEntityUriString,
            final String mimeType, final int notification, final long accountId, final Context context) {
        List<MenuItemDetails> menu = new ArrayList<MenuItemDetails>();
        try {
            Logger.info(TAG, "MenuBuilder msgEntity:%s mime:%s notification:0x%x accountId: %d", messageEntityUriString, mimeType, notification, accountId);

            MenuService module = new MenuService();
            module.addRequestedItem(new RequestedItem(Uri.parse(messageEntityUriString), mimeType, 0x82L, accountId));
            menu = module.getMenuItemsWithFlags(context, notification);

            MenuItemJsonStore.writeToDatastore(datastore, notificationId, accountId, menu, false);

        } catch (NullPointerException e) {
            Logger.info(TAG, "Error building menu: " + e);
        }
        return menu;
    }

    /** Reuses the stored menu list of the notification, or generates and stores a new one. */
    private List<MenuItemDetails> loadOrGenerate(final String messageEntityUriString, final String mimeType, final int notification, final long accountId, final Context context) {
        // Reading first means MenuService is asked only while no list is stored for this
        // notification.
        List<MenuItemDetails> menuList = MenuItemJsonStore.readFromDatastore(datastore, notificationId, false);
        if (menuList == null) {
            menuList = generateMenuItems(messageEntityUriString, mimeType, notification, accountId, context);
        } else {
            Logger.debug(TAG, "generateMenuList re-used menus for %d", notificationId);
        }
        // Null and empty are treated alike, so callers see only null or a non-empty list.
        if (menuList == null || menuList.isEmpty()) {
            Logger.info(TAG, "Nothing to do (menu list is null)");
            return null;
        }
        return menuList;
    }

    /** Creates a {@link MenuItemDetails} object that launches the main Hub screen.
     * @param accountId The account for which to display the main Hub screen.
     */
    private MenuItemDetails createHubSummaryItem(final long accountId, final Context context) {
        // Targets the app's own pre-launch activity with the account-view action, and accountId -1
        // leaves out the account extra. Menu action 44 and the current profile are set, and the
        // item starts as an activity.
        final String packageName = context.getPackageName();
        final Intent intent = new Intent();
        intent.setAction("com.garrobex.intent.action.PIM_LAUNCH_ACCOUNT_VIEW");
        if (accountId != -1L) {
            intent.putExtra("account_id", accountId);
        }

        intent.setComponent(new ComponentName(packageName, "com.garrobex.hub.ui.HubPreLaunchActivity"));

        final MenuItemDetails summaryItem = new MenuItemDetails(intent, 44);
        summaryItem.setProfile(ProfileManager.getCurrentProfile(context));
        summaryItem.setStartAsService(false);

        return summaryItem;
    }

    /**
     * A missing label becomes an empty string. A missing resource is logged and rethrown, so it
     * aborts the whole build.
     */
    private String getLabel(Context context, MenuItemDetails details)
    {
        try {
            CharSequence label = details.getLabel(context);
            return label == null ? "" : label.toString();
        } catch (Resources.NotFoundException e) {
            Logger.error(TAG, e, "Invalid label for menu item");
            throw e;
        }
    }

    /**
     * Only the delete intent action is wrapped. When shouldConfirmDelete is true, the item is set
     * to start as an activity and null is returned, so the plain delete stays in its slot.
     * Otherwise, a StartUndoableAction intent is built from the original intent, its slot id and
     * the item, and a new service item with the same menu action carries it.
     */
    private static MenuItemDetails createUndoableDelete(final Intent i, final int actionId, MenuItemDetails menuItem) {
        if (TextUtils.equals(i.getAction(), "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE")) {
            Context context = NotificationService.getAppContext();
            //If user has requested delete confirmation, do not wrap menu item
            if (NotificationChannelHelper.shouldConfirmDelete(context)) {
                menuItem.setStartAsService(false);
                return null;
            }
            logIntent(i, "Found delete from MenuBuilder (will need to make undoable) - DeleteOn has been set");
            StartUndoableAction.UndoType undoType = StartUndoableAction.UndoType.DELETE;
            // The original item is switched to service mode before it is passed into the undo
            // intent.
            menuItem.setStartAsService(true);

            Intent undoAction = StartUndoableAction.createIntent(context, i, actionId, menuItem, undoType);

            MenuItemDetails undoableMenuItem = new MenuItemDetails(undoAction, menuItem.getAction());
            undoableMenuItem.setStartAsService(true);
            return undoableMenuItem;
        }
        return null;
    }

    /**
     * Maps menu action numbers to a drawable pair; any unlisted action gets the expanded icon.
     */
    private static int iconForAction(final int action, final boolean isWear) {
        switch (action) {
            case 1:
                return isWear ? R.drawable.commonui_ic_delete_white_wear :
                                R.drawable.commonui_ic_delete_white;

            case 6:
                return isWear ? R.drawable.commonui_ic_flag_white_24dp_wear :
                                R.drawable.commonui_ic_flag_white_24dp;

            case 2:
                return isWear ? R.drawable.commonui_ic_drafts_white_24dp_wear :
                                R.drawable.commonui_ic_drafts_white_24dp;

            case 9:
                return isWear ? R.drawable.ic_reply_white_24dp_wear :
                                R.drawable.ic_reply_white_24dp;

            case 10:
                return isWear ? R.drawable.ic_reply_all_white_24dp_wear :
                                R.drawable.ic_reply_all_white_24dp;

            case 8:
                return isWear ? R.drawable.commonui_ic_folder_white_24dp_wear :
                                R.drawable.commonui_ic_folder_white_24dp;

            case 42:
                return isWear ? R.drawable.commonui_ic_alarm_white_24dp_wear :
                                R.drawable.commonui_ic_alarm_white_24dp;

            case 15:
                return isWear ? R.drawable.commonui_ic_dnd_forwardslash_white_24dp_wear :
                                R.drawable.commonui_ic_dnd_forwardslash_white_24dp;

            default:
                return isWear ? R.drawable.commonui_expanded_wear :
                                R.drawable.commonui_expanded;
        }
    }

    /** Obtains or creates the list of menu items associated with the notification being processed.
     * @param MimeType The MIME type of the notification.
     * @param messageEntityUriString The URI of the message entity, can be {@code null}.
     * @param notificationFlags Indicates what kind of menu the notification wants.
     * @param accountId The account id associated with the notification.
     */
    private List<MenuItemDetails> loadMenuItems(final String MimeType, final String messageEntityUriString,
            final int notificationFlags, final long accountId) {
        // The array has two slots for expired-snooze notifications and four otherwise. The
        // returned list keeps that length, with null for any slot left empty.
        final Context context = NotificationService.getAppContext();
        final MenuItemDetails[] menuItems = new MenuItemDetails[snoozeExpired ? 2 : 4];
        // summary menu: only the default item is set
        if (notificationFlags == 32) {
            // Flag value 32 skips the stored menu list entirely and never touches the undoable
            // list.
            return buildSnoozeMenu(MimeType, accountId, context, menuItems);
        }
        final List<MenuItemDetails> menuList = loadOrGenerate(messageEntityUriString, MimeType,
                notificationFlags, accountId, context);
        if (menuList == null) {
            return null;
        }
        NotificationActionMap actionMap = new NotificationActionMap(context);
        // Stored undoable items come back keyed by the original action they replaced, so
        // applyUndoable can reuse them instead of building new ones.
        Map<String, MenuItemDetails> undoableItems = MenuItemJsonStore.toUndoableMap(MenuItemJsonStore.readFromDatastore(datastore, notificationId, true));
        int undoableItemsAdded = collectItems(menuItems, menuList, actionMap, undoableItems);

        // The whole map, old and new entries alike, is rewritten only when a new undoable item was
        // added.
        if (undoableItemsAdded > 0) {
            MenuItemJsonStore.writeToDatastore(datastore, notificationId, accountId, MenuItemJsonStore.toList(undoableItems),true);
        }
        return new ArrayList<MenuItemDetails>(Arrays.asList(menuItems));
    }

    /**
     * Create a notification action from a given set of parameters.
     * @param mimeType The mime type of the notification being processed.
     * @param messageEntityUriString The PIM entity URI to use for menu targets, or null for non-PIM notifications.
     * @param notificationFlags The notification flags that apply to this notification
     * @param accountId The account id that the notification being processed belongs to
     */
    public NotificationAction build(final String mimeType, final String messageEntityUriString, final int notificationFlags, final long accountId) {
        final Context context = NotificationService.getAppContext();
        final NotificationAction notificationAction = new NotificationAction();

        // Slot 0 sets the launch intent, and an empty slot 0 or a null list falls back to the
        // app's own launch intent. Slots 1 to 3 fill the view, reply and delete fields when
        // present.
        final List<MenuItemDetails> menuItems = loadMenuItems(mimeType, messageEntityUriString, notificationFlags, accountId);

        if (menuItems != null && menuItems.size() > 0) {
            MenuItemDetails defaultItem = menuItems.get(0);
            if (defaultItem != null) {
                notificationAction.setLaunchIntent(defaultItem.getIntent());
                // The launch-as-service flag follows the default item's start-as-service setting.
                notificationAction.setLaunchAsService(defaultItem.isStartAsService());
            } else {
                addDefaultItem(context, notificationAction);
            }

            setActionSlot1(context, notificationAction, menuItems);
            setActionSlot2(context, notificationAction, menuItems);
            setActionSlot3(context, notificationAction, menuItems);

        } else {
            addDefaultItem(context, notificationAction);
        }

        return notificationAction;
    }

    /**
     * Both branches set only slot 0. The expired-snooze MIME type passes -1, so the summary item
     * carries no account extra.
     */
    private List<MenuItemDetails> buildSnoozeMenu(final String MimeType, final long accountId, final Context context, final MenuItemDetails[] menuItems) {
        if ("vnd.bb.notification/vnd.bb.notification-expired-snooze".equals(MimeType)) {
            menuItems[0]
                    = createHubSummaryItem(-1L, context);
            Logger.debug(TAG, "MenuBuilder hard coding summary menu intent for snooze");
        } else {
            menuItems[0]
                    = createHubSummaryItem(accountId, context);
            Logger.debug(TAG, "MenuBuilder hard coding summary menu intent for account %d", accountId);
        }
        return new ArrayList<MenuItemDetails>(Arrays.asList(menuItems));
    }

    /**
     * Same tag value that MenuItemJsonStore uses, so both classes log under one name.
     */
    private static final String TAG = "NOTIF";
}
