package com.garrobex.hub.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.SparseArray;

import com.garrobex.common.lbsinvocation.Entity;
import com.garrobex.hub.R;
import com.garrobex.hub.settings.SettingsPreferences;
import com.garrobex.hub.ui.HubActivity;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.message.service.MessageValue;
import com.garrobex.profile.ProfileValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.bootstrap.CategorizeMenuHelper;
import app.bootstrap.SnoozeUtils;

import app.data.FolderQueries;

import app.log.Logger;

import app.settings2.EnabledSettingMonitor;

import mail.menu.SearchMenuBuilder;

import menu.AbstractMenuProvider;
import menu.MenuRequest;

/**
 * Builds menu items for each requested item. When several items are requested, only actions listed
 * in sortedItemIds and offered for every item survive.
 */
public class HubMenuProvider extends AbstractMenuProvider {

    // Action ids of the menu items that are kept when menus of several items are merged, in order.
    private static final ArrayList<Integer> sortedItemIds;
    /**
     * Mime types that may get priority items in defaultItems, subject to the item's flags.
     */
    private static final Set<String> threadableMimeTypes;

    static {
        // The order of adds sets the order of merged results. Any action id not listed here is
        // dropped by mergeItems.
        sortedItemIds = new ArrayList<>();
        sortedItemIds.add(42);
        sortedItemIds.add(43);
    }

    static {
        threadableMimeTypes = new HashSet<>();
        threadableMimeTypes.add("vnd.android.cursor.item/vnd.bb.email-conversation");
        threadableMimeTypes.add("vnd.android.cursor.item/vnd.bb.email-message");
        threadableMimeTypes.add("vnd.android.cursor.item/vnd.bb.meeting-message");
    }

    /**
     * Attach entities associated with a specific menu item to that item.
     *
     * @param item     MenuItemDetails requested for an item.
     * @param entities Entities associated with the requested item.
     * @return A copy of the incoming item with the entities attached.
     */
    private MenuItemDetails attachEntities(final MenuItemDetails item, final List<Entity> entities) {
        // The extras are built on a new MenuItemDetails rather than on the item passed in.
        MenuItemDetails modifiedItem = new MenuItemDetails(item);
        modifiedItem.setExtrasClassLoader(MenuItemDetails.class.getClassLoader());

        // With no entities, no cpBundle is added, so getEntities on this item falls back to the
        // intent data.
        if (!entities.isEmpty()) {
            Bundle bundle = new Bundle();
            // The Entity class loader is needed so the parcelables can be read back out of the
            // bundle.
            bundle.setClassLoader(Entity.class.getClassLoader());
            bundle.putParcelableArrayList("cpEntities", new ArrayList<>(entities));
            modifiedItem.putBundleExtra("cpBundle", bundle);
        }

        return modifiedItem;
    }

    /**
     * Types 4 and 256 yield null, which buildItems treats as no items. Unlisted types get the
     * default items.
     */
    private ArrayList<MenuItemDetails> itemsForAction(RequestedItem item, int type) {
        switch (type) {
            case 4:
                return null;
            case 7:
                return emailItems(item);
            case 16:
                return helperItems(item);
            case 32:
                return expiredItems(item);
            case 256:
                return null;
            default:
                return defaultItems(item);
        }
    }

    /**
     * Build a menu item that will launch the source of the notification.
     *
     * @param requestedItem The requested menu items.
     * @return A menu item that will launch the source of the notification.
     */
    private MenuItemDetails launchAccountItem(final RequestedItem requestedItem) {

        // The package comes from this context, while accountViewItem names the hub package
        // directly.
        final String packageName = getContext().getPackageName();
        final Intent intent = new Intent();
        intent.setAction("com.garrobex.intent.action.PIM_LAUNCH_ACCOUNT_VIEW");
        intent.setComponent(new ComponentName(packageName,
                "com.garrobex.hub.ui.HubPreLaunchActivity"));

        // 44: launch account action
        final MenuItemDetails item = new MenuItemDetails(intent,
                44,
                packageName,
                R.string.launch_account,
                R.drawable.abc_btn_default_mtrl_shape);
        item.setProfile(requestedItem.getProfile());
        // This item is started as an activity, not as a service.
        item.setStartAsService(false);

        return item;
    }

    /**
     * This method returns list of entities. For multi-selection menus, a list of MenuItemDetails is read from the
     * extras of the menu item.
     *
     * @param menuItem      Retrieving entities from this MenuItemDetails
     * @param secondaryItem Secondary MenuItemDetails from which entities are also retrieved; used alone with
     *                      menuItem if the extras hold no entities.
     */

    private List<Entity> getEntities(MenuItemDetails menuItem, MenuItemDetails secondaryItem) {
        // Any exception is logged and the code falls through to entitiesOf, so a bad bundle still
        // yields the intent URIs.
        try {
            final Bundle bundle = menuItem.getExtras();

            if (bundle != null) {
                // The class loader must be set before the bundle is read, or its MenuItemDetails
                // parcelables cannot be unmarshalled.
                bundle.setClassLoader(MenuItemDetails.class.getClassLoader());

                if (bundle.containsKey("cpBundle")) {
                    // The set drops duplicate entities between the two items' URIs and the bundle,
                    // and their order is lost.
                    Set<Entity> entities = combinedEntities(menuItem, secondaryItem, bundle);
                    return new ArrayList<>(entities);
                } else if (bundle.containsKey("com.garrobex.menu.service.multiselect")) {
                    // Each multiselect entry adds its own entities. The result is a list, so
                    // secondaryItem's entity is added once per entry.
                    List<MenuItemDetails> list = bundle.getParcelableArrayList("com.garrobex.menu.service.multiselect");

                    if (list != null) {
                        List<Entity> result = new ArrayList<>();

                        for(MenuItemDetails details : list) {
                            result.addAll(combinedEntities(details, secondaryItem, details.getExtras()));
                        }

                        return result;
                    }

                }
            }
        } catch (Exception ex) {
            Logger.error(Logger.TAG, ex, "Exception getting entities from MenuItemDetails");
        }

        // Reached when there are no extras, neither key is present, the list is null, or an
        // exception was thrown.
        return entitiesOf(menuItem, secondaryItem);
    }

    /**
     * Returns at most two entities, the primary first. An item whose intent has no data URI
     * contributes nothing.
     */
    private ArrayList<Entity> entitiesOf(final MenuItemDetails menuItem, final MenuItemDetails secondaryItem) {
        ArrayList<Entity> entities = new ArrayList<>(2);

        final Uri uri = menuItem.getIntent().getData();
        final ProfileValue profile = menuItem.getProfile();

        if (uri != null) {
            entities.add(new Entity(uri, profile));
        }

        final Uri uris = secondaryItem.getIntent().getData();
        final ProfileValue profiles = secondaryItem.getProfile();

        if (uris != null) {
            entities.add(new Entity(uris, profiles));
        }

        return entities;
    }

    private Set<Entity> combinedEntities(MenuItemDetails menuItem, MenuItemDetails secondaryItem, Bundle bundle) {
        Set<Entity> entities = new HashSet<>();

        entities.addAll(entitiesOf(menuItem, secondaryItem));
        entities.addAll(SnoozeUtils.getEntitiesFromBundle(bundle));

        return entities;
    }

    /**
     * Build menu items for default cases.
     *
     * @param item The requested item
     * @return The list of supported menu items
     */
    private ArrayList<MenuItemDetails> defaultItems(final RequestedItem item) {
        // Order matters: snooze first, then priority, and categorize always last.
        final ArrayList<MenuItemDetails> items = new ArrayList<>();

        final MenuItemDetails snoozeItem = SnoozeUtils.createMenuItem(getContext(), item);
        if (snoozeItem != null) {
            items.add(snoozeItem);
        }

        // The mime type must be threadable, flag bit 1 must be clear, and bit 0x10 or bit 2 must
        // be set. For example, flags 0x12 qualify, but 0x11 does not.
        if (threadableMimeTypes.contains(item.getMimeType()) &&
                (item.getFlags() & 1L) == 0L &&
                ((item.getFlags() & 0x10L) > 0L ||
                        (item.getFlags() & 2L) > 0L)) {
            items.addAll(priorityItems(item));
        }

        items.add(CategorizeMenuHelper.createCategorizeItem(getContext(), item));

        return items;
    }

    private ArrayList<MenuItemDetails> emailItems(RequestedItem item) {
        final ArrayList<MenuItemDetails> items = new ArrayList<>();
        // Search items always follow the default items.
        items.addAll(defaultItems(item));
        items.addAll(SearchMenuBuilder.buildMenuItems(getContext(), item));
        return items;
    }

    /**
     * Create an Intent with the data and type set if the given data and type exist.
     *
     * @param data The given data
     * @param type The given type
     * @return The newly created Intent
     */
    private Intent buildIntent(final Uri data, final String type) {
        Intent intent = new Intent();

        // On an Intent, setData clears the type and setType clears the data, so both are set
        // together when both exist.
        if (data != null && type != null) {
            intent.setDataAndType(data, type);
        } else if (type != null) {
            intent.setType(type);
        } else if (data != null) {
            intent.setData(data);
        }

        return intent;
    }

    /**
     * Build menu item that launches the account view of the item
     *
     * @param item The requested item
     * @return A menu item that launches the account view
     */
    private MenuItemDetails accountViewItem(final RequestedItem item) {
        final String mimeType = item.getMimeType();
        final Uri data = item.getUri();
        long accountId = item.getAccountId();

        // An account id of -1 means none was supplied, so it is read from the message. If there is
        // no message, -1 is sent.
        if (accountId == -1L) {
            final MessageValue message = MessageValue.getMessage(getContext(), data, false);
            if (message != null) {
                accountId = message.accountId;
            }
        }

        final Intent intent = buildIntent(data, mimeType);
        intent.setAction("com.garrobex.intent.action.PIM_LAUNCH_ACCOUNT_VIEW");
        intent.putExtra("account_id", accountId);

        final String packageName = "com.garrobex.hub";
        intent.setComponent(new ComponentName(packageName,
                "com.garrobex.hub.ui.HubPreLaunchActivity"));

        // 44: launch account action
        final MenuItemDetails menuItem = new MenuItemDetails(intent,
                44,
                packageName,
                R.string.launch_account,
                R.drawable.abc_btn_default_mtrl_shape);
        menuItem.setProfile(item.getProfile());
        menuItem.setStartAsService(false);

        return menuItem;
    }

    /**
     * Build menu items for folder
     *
     * @param item The requested item
     * @return A list of supported menu item(s) for folder
     */
    private ArrayList<MenuItemDetails> folderItems(final RequestedItem item) {
        // Missing extras keys fall back to 0, 0 and false. An item with no extras gets an empty
        // list.
        ArrayList<MenuItemDetails> items = new ArrayList<>();

        long systemState = 0L;
        int index = 0;
        boolean syncEnabled = false;

        final BaseBundle extras = item.getExtras();
        if (extras != null) {
            if (extras.containsKey("system_state")) {
                systemState = extras.getLong("system_state");
            }

            if (extras.containsKey("folder_type")) {
                index = extras.getInt("folder_type");
            }

            if (extras.containsKey("enable_sync")) {
                syncEnabled = extras.getBoolean("enable_sync");
            }

            // A pin item is offered only for a folder type that FolderQueries does not know. A
            // missing folder_type tests index 0.
            if (!FolderQueries.isKnownIndex(index)) {
                addPinItem(item, items, systemState, syncEnabled);
            }
        }

        return items;
    }

    private ArrayList<MenuItemDetails> helperItems(final RequestedItem item) {
        ArrayList<MenuItemDetails> items = new ArrayList<>();

        // Snooze item built for state 0.
        MenuItemDetails snoozeItem = SnoozeUtils.createMenuItemForState(getContext(), item, 0L);
        if (snoozeItem != null) {
            items.add(snoozeItem);
        }

        return items;
    }

    private ArrayList<MenuItemDetails> expiredItems(final RequestedItem item) {
        ArrayList<MenuItemDetails> items = new ArrayList<>();

        final String notified = "vnd.bb.notification/vnd.bb.notification-expired-snooze";

        // An expired-snooze notification opens its source. Anything else opens the account view.
        // Exactly one item is always returned.
        if (notified.equals(item.getMimeType())) {
            items.add(launchAccountItem(item));
        } else {
            items.add(accountViewItem(item));
        }

        return items;
    }

    /**
     * Builds and adds "Pin"/"Unpin" MenuItemDetails to the list of items.
     *
     * @param item         items requested.
     * @param items        adds new MenuItemDetails to this list.
     * @param systemState  current state of the item.
     * @param syncEnabled  if sync is enabled for account.
     */
    private void addPinItem(final RequestedItem item, final ArrayList<MenuItemDetails> items, final long systemState, final boolean syncEnabled) {
        // Bit 0x10 of systemState marks the item as pinned. For example, 0x11 is pinned, so it
        // gets the unpin action 64; 0x01 gets pin action 57.
        final boolean isPinned = (systemState & 0x10L) > 0L;
        final String action = isPinned ? "com.garrobex.action.UnPin" : "com.garrobex.action.Pin";
        // 64: unpin action, 57: pin action
        final int menuId = isPinned ? 64 : 57;
        final int nameId = isPinned ? R.string.unpin_item : R.string.pin_item;

        final Intent intent = buildIntent(item.getUri(), item.getMimeType());
        intent.setAction(action);
        intent.putExtra("system_state", systemState);
        intent.putExtra("account_id", item.getAccountId());

        // The profile serial is sent only when a profile exists.
        if (item.getProfile() != null) {
            intent.putExtra("com.garrobex.extras.profile.id", item.getProfile().serialNumber);
        }

        // Unpinning, or pinning with sync enabled, goes to the infrastructure service. Pinning
        // without sync goes to the hub service.
        if (syncEnabled || isPinned) {
            intent.setComponent(new ComponentName("com.garrobex.infrastructure",
                    "com.garrobex.pim.providers.SystemStateIntentService"));
        } else {
            intent.setComponent(new ComponentName("com.garrobex.hub",
                    "com.garrobex.hub.service.HubIntentService"));
        }

        MenuItemDetails pinItem = new MenuItemDetails(intent, menuId,
                "com.garrobex.hub", nameId,
                R.drawable.abc_btn_default_mtrl_shape);
        pinItem.setProfile(item.getProfile());
        // Both targets are services, so the item must be started as one.
        pinItem.setStartAsService(true);
        items.add(pinItem);
    }

    /**
     * Builds priority MenuItemDetails for the requested item.
     *
     * @param item items requested.
     * @return The priority menu items, empty if priority is disabled or the item has no extras.
     */
    private ArrayList<MenuItemDetails> priorityItems(final RequestedItem item) {
        final ArrayList<MenuItemDetails> items = new ArrayList<>();
        final Context context = this.getContext();

        // With the setting off, no priority item is offered.
        if (new EnabledSettingMonitor(context).isEnabled()) {
            final BaseBundle extras = item.getExtras();

            if (extras != null) {
                // -1 marks an absent state. It is forwarded only when present.
                long priorityState = extras.getLong("com.garrobex.intent.extra.PRIORITY_STATE", -1L);
                final boolean fullscreenOpenedMessage = extras.getBoolean("fullscreen_opened_msg");

                Intent intent;

                // optional component provided by the requester to handle the intent
                if(extras.containsKey("component_to_handle")) {

                    intent = new Intent();
                    // The requester names only the class, which is resolved inside this app's
                    // package.
                    intent.setComponent(new ComponentName(context.getPackageName(), extras.getString("component_to_handle")));

                } else { // Hub fallback
                    intent = new Intent(context, HubActivity.class);
                }

                intent.setAction("com.garrobex.intent.action.PIM_MESSAGE_ACTION_LAUNCH_PRIORITY_MENU");
                intent.setDataAndType(item.getUri(), item.getMimeType());

                final boolean conversationModeEnabledByUser = new SettingsPreferences(context).isConversationMode();

                // In conversation mode, a message not opened full screen is retargeted to its
                // conversation. If the message lookup fails, the message URI is kept.
                if ("vnd.android.cursor.item/vnd.bb.email-message".equals(item.getMimeType()) && conversationModeEnabledByUser && !fullscreenOpenedMessage) {
                    final MessageValue messageValue = MessageValue.getMessage(context, item.getUri(), false);
                    if (messageValue != null) {
                        intent.setDataAndType(messageValue.conversationEntityUri, "vnd.android.cursor.item/vnd.bb.email-conversation");
                    }
                }

                if(priorityState != -1L) {
                    intent.putExtra("com.garrobex.intent.extra.PRIORITY_STATE", priorityState);
                }

                intent.putExtra("account_id", item.getAccountId());
                intent.putExtra("com.garrobex.extras.profile.id", item.getProfile().serialNumber);

                // 73: modify priority action
                MenuItemDetails priorityItem = new MenuItemDetails(intent, 73,
                        context.getPackageName(), R.string.priority_hub_modify_menu_title,
                        R.drawable.action_ic_priority_24dp);

                priorityItem.setShowAsAction(2);
                items.add(priorityItem);
            }

        }

        return items;
    }

    public static void registerMenuProviders(final Context context) {
        // Registration runs on a new thread, so this returns before it finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MenuProviderRegistrar.registerAll(context);
            }
        }).start();
    }

    /**
     * Keeps only the actions in sortedItemIds that appear in both lists, in that order. For
     * example, incoming {42, 57} and received {42, 43} give [42]. For duplicate actions, the last
     * item in a list wins, and nulls are ignored.
     */
    private ArrayList<MenuItemDetails> mergeItems(ArrayList<MenuItemDetails> incoming, ArrayList<MenuItemDetails> received) {
        SparseArray<MenuItemDetails> incomingSparse = new SparseArray<>();
        for (MenuItemDetails itemInSet : incoming) {
            if (itemInSet != null) {
                incomingSparse.put(itemInSet.getAction(), itemInSet);
            }
        }

        SparseArray<MenuItemDetails> receivedSparse = new SparseArray<>();
        for (MenuItemDetails itemInSet : received) {
            if (itemInSet != null) {
                receivedSparse.put(itemInSet.getAction(), itemInSet);
            }
        }

        final ArrayList<MenuItemDetails> itemsInOrder = new ArrayList<>();
        for (int id : sortedItemIds) {
            MenuItemDetails incomingItem = incomingSparse.get(id);
            MenuItemDetails receivedItem = receivedSparse.get(id);
            if (incomingItem != null && receivedItem != null) {
                //Attach a list of entities associated with the items to the menu items.
                itemsInOrder.add(attachEntities(incomingItem, getEntities(incomingItem, receivedItem)));
            }
        }

        return itemsInOrder;
    }

    /**
     * Called when a client requests a call.
     *
     * @param method The method name to call; Providers can make up their own method names for calls they know about.
     * @param arg    an extra String argument
     * @param extras an extra Bundle argument
     * @return a Bundle result
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // This method answers with channel id version 2. All other methods go to the superclass.
        if (method.equals("getNotificationChannelIdVersion")) {
            Bundle result = new Bundle(1);
            result.putInt("CHANNEL_ID_VERSION", 2);
            return result;
        }
        return super.call(method, arg, extras);
    }

    @Override
    protected ArrayList<MenuItemDetails> buildItems(MenuRequest request) {

        ArrayList<MenuItemDetails> incoming = new ArrayList<>();

        for (RequestedItem itemRequest : request.getRequestedItems()) {
            ArrayList<MenuItemDetails> received = new ArrayList<>();
            ArrayList<MenuItemDetails> items;

            // Folder items are routed by mime type, whatever the request type.
            if ("vnd.android.cursor.item/vnd.bb.email-folder".equals(itemRequest.getMimeType())) {
                items = folderItems(itemRequest);
            } else {
                items = itemsForAction(itemRequest, request.getType());
            }

            if (items != null) {
                received.addAll(items);
            }

            // Merging items together
            if (incoming.size() > 0) {
                incoming = mergeItems(incoming, received);
            } else {
                incoming = received;
            }
        }

        ArrayList<MenuItemDetails> existingItems = request.getExistingItems();

        // Existing items from the request are intersected with the computed ones. Without them,
        // the computed list is returned unchanged.
        if (existingItems != null && existingItems.size() > 0) {
            return mergeItems(existingItems, incoming);
        }

        return incoming;
    }
}
