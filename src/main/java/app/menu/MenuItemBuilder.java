/*
 * Turns the current row of a cursor into one RequestedItem and asks a fresh MenuService for the
 * menu entries that apply to it. A snooze entry is added for the first item when SnoozeUtils
 * provides one. The find methods pick one entry, or its intent, by action id from that list.
 */
package app.menu;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

import app.bootstrap.SnoozeUtils;

import menu.MenuService;

public class MenuItemBuilder {

    private Context context;

    public MenuItemBuilder(Context context) {
        this.context = context;
    }

    /**
     * Reads the cursor's current row without moving it, and always returns a one-item list.
     * mime_type, uri, state and account_id must be present. system_state is optional; when
     * present, as in ConversationCursorLoader's datagraph projection, it travels in the item's
     * extras.
     */
    public List<RequestedItem> readRequestedItems(final Cursor cursor) {
        final String mimetype = cursor.getString(cursor.getColumnIndex("mime_type"));
        final String uri = cursor.getString(cursor.getColumnIndex("uri"));
        final long state = cursor.getLong(cursor.getColumnIndex("state"));
        final long accountId = cursor.getLong(cursor.getColumnIndex("account_id"));

        final List<RequestedItem> requestedItems = new ArrayList<>();
        final RequestedItem item = new RequestedItem(Uri.parse(uri), mimetype, state, accountId, ProfileManager.getProfileFromCursor(context, cursor));
        final int systemStateCol = cursor.getColumnIndex("system_state");
        if(systemStateCol != -1){
            final Bundle bundle = new Bundle();
            bundle.putLong("system_state", cursor.getLong(systemStateCol));
            item.setExtras(bundle);
        }
        requestedItems.add(item);
        return requestedItems;
    }

    /**
     * Keeps the last entry whose action matches, so with duplicates a later entry such as the
     * appended snooze item wins; returns null when none match.
     */
    public Intent findIntent(final List<RequestedItem> requestedItems, int action) {
        Intent intent = null;
        for (MenuItemDetails item : buildDetails(requestedItems)) {
            if(item.getAction() == action) {
                intent = item.getIntent();
            }
        }
        return intent;
    }

    public MenuItemDetails findDetailsForCursor(Cursor cursor, int action) {
        List<RequestedItem> requestedItems = readRequestedItems(cursor);
        return findDetailsForItems(requestedItems, action);
    }

    /**
     * Unlike findIntent, returns the first match and skips null entries.
     */
    public MenuItemDetails findDetailsForItems(List<RequestedItem> items, int action){
        for (MenuItemDetails item : buildDetails(items)) {
            if(item != null && item.getAction() == action) {
                return item;
            }
        }
        return null;
    }

    public List<MenuItemDetails> listDetailsForCursor(Cursor cursor){
        final List<RequestedItem> requestedItems = readRequestedItems(cursor);
        return buildDetails(requestedItems);
    }

    public List<MenuItemDetails> buildDetails(final List<RequestedItem> requestedItems) {
        // A new service per call, so nothing carries over between calls.
        final MenuService menuService = new MenuService();
        menuService.addRequestedItems(requestedItems);
        List<MenuItemDetails> result = menuService.getMenuItems(context);

        // Append the snooze menu item for the first requested item, if one is provided.
        if (!requestedItems.isEmpty()) {
            // Only the first requested item gets a snooze entry, appended after the service's
            // items.
            MenuItemDetails snoozeMenu = SnoozeUtils.createMenuItem(context, requestedItems.get(0));
            if (snoozeMenu != null) {
                result.add(snoozeMenu);
            }
        }
        return result;
    }

}
