/*
 * Saves and restores menu item lists as JSON text in the notification datastore, with two lists
 * per notification chosen by the undoable flag. toJson writes each item's intent URI, menu action,
 * profile serial number and service flag, and fromJson rebuilds items from the same keys, so the
 * two must change together. toUndoableMap and toList convert the undoable list to and from a map
 * keyed by each intent's original-action extra, the form MenuBuilder works with.
 */
package app.notification.actions;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.hub.notifications.datastore.NotificationDataStore;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.profile.ProfileValue;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;

final class MenuItemJsonStore {
    private MenuItemJsonStore() {
        // NOP
    }

    /**
     * Order follows the map's iteration, which HashMap leaves unspecified, so the stored undoable
     * list has no set order.
     */
    static List<MenuItemDetails> toList(final Map<String, MenuItemDetails> undoableItems) {
        List<MenuItemDetails> menu = new ArrayList<MenuItemDetails>();
        if (undoableItems != null) {
            for (final MenuItemDetails mid : undoableItems.values()) {
                menu.add(mid);
            }
        }
        return menu;
    }

    /**
     * Items without an intent or without the original-action extra are skipped, and when two items
     * share a key the later one wins. A null list gives an empty map.
     */
    static Map<String, MenuItemDetails> toUndoableMap(final List<MenuItemDetails> menuList) {
        Map<String, MenuItemDetails> undoableMap = new HashMap<String, MenuItemDetails>();
        if (menuList != null) {
            for (final MenuItemDetails menuItem : menuList) {
                Intent i = menuItem.getIntent();

                if (i == null) {
                    Logger.warn(TAG, "convertToUndoableMap menuList cannot put empty intent");
                    continue;
                }

                final String key = i.getStringExtra("com.garrobex.intent.extra.EXTRA_ORIGINAL_ACTION");

                if (TextUtils.isEmpty(key)) {
                    Logger.warn(TAG, "convertToUndoableMap menuList cannot put empty key");
                    continue;
                }

                undoableMap.put(key, menuItem);
            }
        } else {
            Logger.debug(TAG, "convertToUndoableMap menuList is null");
        }
        return undoableMap;
    }

    /**
     * Changes the given intent itself: the first tracking bundle is merged into its extras, and
     * read-receipt intents are pointed at the read-receipt activity. It then returns a copy made
     * with the Intent copy constructor. The tracking list, when present, must hold at least one
     * bundle.
     */
    private static Intent unwrapTrackingIntent(final Intent wrapper) {
        Intent newIntent = wrapper;

        if (newIntent.hasExtra("com.garrobex.intent.extra.TRACKING_BUNDLES_LIST")) {
            ArrayList<Bundle> trackingBundles = wrapper.getParcelableArrayListExtra("com.garrobex.intent.extra.TRACKING_BUNDLES_LIST");

            final Bundle trackingData = trackingBundles.get(0);

            //Removing tracking list
            wrapper.removeExtra("com.garrobex.intent.extra.TRACKING_BUNDLES_LIST");

            //Putting the tracked extras on the intent
            wrapper.putExtras(trackingData);
        }

        //We need to modify read receipt intent
        if (wrapper.hasExtra("com.garrobex.intent.extra.REQUIRES_READ_RECEIPT_PROMPT")) {
            //Overriding component name to Read Receipt activity
            wrapper.setComponent(new ComponentName("com.garrobex.hub", "com.garrobex.emailviews.activity.ReadReceiptActivity"));
        }

        //Copy original intent
        newIntent = new Intent(newIntent);

        return newIntent;
    }

    /**
     * Each stored entry must hold the action, profile and start-as-service keys, or the JSON
     * getters throw JSONException and the whole list fails to load. A missing intent gives null.
     */
    static List<MenuItemDetails> fromJson(final JSONObject json) throws JSONException, URISyntaxException {
        final List<MenuItemDetails> menu = new ArrayList<MenuItemDetails>();

        final JSONArray menuItems = json.getJSONArray(KEY_ITEMS);
        for (int i = 0; i < menuItems.length(); i++) {

            final JSONObject item = menuItems.getJSONObject(i);

            final String jsonIntent = item.optString(KEY_INTENT, null);

            // A missing intent key yields null through optString. A malformed intent URI throws
            // URISyntaxException out of the whole parse.
            final Intent intent = jsonIntent != null ? Intent.parseUri(jsonIntent, 0) : null;

            final int action = item.getInt(KEY_MENU_ACTION);
            final long serialNumber = item.getLong(KEY_PROFILE_SN);
            final boolean startAsService = item.getBoolean(KEY_SAS);

            final MenuItemDetails mid = new MenuItemDetails(intent, action);
            mid.setStartAsService(startAsService);

            // -1 is the marker toJson writes for an item with no profile.
            if (serialNumber != -1) {
                mid.setProfile(ProfileValue.of(serialNumber));
            }

            menu.add(mid);
        }

        return menu;
    }

    static JSONObject toJson(final List<MenuItemDetails> menuList) throws JSONException {
        final JSONObject json = new JSONObject();
        final JSONArray items = new JSONArray();

        for (final MenuItemDetails item : menuList) {
            Intent intent = null;

            // read tracking item
            if (item.getAction() == 2) {
                //Unwrapping tracking data before storing
                intent = unwrapTrackingIntent(item.getIntent());

                // Read-receipt items are saved as activities: the flag is cleared on the item
                // itself before its value is written below.
                if (intent.hasExtra("com.garrobex.intent.extra.REQUIRES_READ_RECEIPT_PROMPT")) {
                    item.setStartAsService(false);
                }
            } else {
                intent = item.getIntent();
            }

            if (intent != null) {
                // Sets the class loader used to unmarshal the extras before toUri reads them.
                intent.setExtrasClassLoader(MenuItemJsonStore.class.getClassLoader());
            }

            String jsonIntent = intent != null ? intent.toUri(0) : null;

            final JSONObject stored = new JSONObject();

            stored.put(KEY_INTENT, jsonIntent);
            stored.put(KEY_MENU_ACTION, item.getAction());
            // Stores -1 when there is no profile, matching the check in fromJson.
            stored.put(KEY_PROFILE_SN, item.getProfile() != null ? item.getProfile().serialNumber : -1L);
            stored.put(KEY_SAS, item.isStartAsService());

            items.put(stored);
        }

        json.put(KEY_ITEMS, items);

        return json;
    }

    /**
     * Returns null when the datastore is null, when it holds no text for this id and flag, or when
     * the text fails to parse. A parse failure is logged, not thrown.
     */
    static List<MenuItemDetails> readFromDatastore(final NotificationDataStore datastore, final int id, final boolean undoable) {
        Logger.debug(TAG, "readFromDatastore for notificationId:%d", id);
        if (datastore == null) {
            Logger.error(TAG, "NULL dataStore, cannot read menu list for %d", id);
            return null;
        }
        final String menuList = datastore.getMenuList(id, undoable);
        if (TextUtils.isEmpty(menuList)) {
            Logger.debug(TAG, "No existing menu list for %d", id);
        } else {
            Logger.verbose(TAG, "readFromDatastore with notificationId:%d, undoable:%b, menuList:%s", id, undoable, menuList);
            try {
                return fromJson(new JSONObject(menuList));
            } catch (JSONException | URISyntaxException ex) {
                Logger.error(TAG, ex, "Error restoring actions for %d", id);
            }
        }
        return null;
    }

    static void writeToDatastore(final NotificationDataStore dataStore, final int id, final long accountId, final List<MenuItemDetails> menuList, final boolean undoable) {
        // menuList.size() is read before any other check, so menuList must be non-null.
        Logger.debug(TAG, "writeToDataStore for notificationId:%d, undoable:%b, menuList.size:%s", id, undoable, menuList.size());
        if (dataStore == null) {
            Logger.error(TAG, "NULL dataStore, cannot save menu list for %d", id);
            return;
        }
        JSONObject jsonObject = null;
        try {
            // A JSON failure is logged and the save is skipped, leaving any earlier stored list in
            // place.
            jsonObject = toJson(menuList);
        } catch (JSONException e) {
            Logger.error(TAG, e, "Failed to convert menu list to json for %d", id);
            return;
        }

        final String json = jsonObject.toString();

        if (TextUtils.isEmpty(json)) {
            Logger.error(TAG, "Failed to convert menu list json to string for %d", id);
        } else {
            dataStore.saveMenuList(id, accountId, json, undoable);
            Logger.verbose(TAG, "writeToDataStore with notificationId:%d, undoable:%b, menuList:%s", id, undoable, json);
        }
    }

    // JSON keys
    private static final String KEY_ITEMS = "";
    /**
     * These short keys are the stored format. fromJson reads action, profile and service flag with
     * throwing getters, so renaming a key makes previously saved lists fail to load.
     */
    private static final String KEY_INTENT = "I";
    private static final String KEY_MENU_ACTION = "MA";
    private static final String KEY_PROFILE_SN = "PSN";
    private static final String KEY_SAS = "SAS";

    private static final String TAG = "NOTIF";
}
