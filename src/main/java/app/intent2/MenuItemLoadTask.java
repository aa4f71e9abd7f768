/*
 * Loads menu item details for one requested item off the main thread, then hands the resulting
 * list to the callback on the main thread.
 */
package app.intent2;

import android.os.AsyncTask;

import app.menu.MenuCallback;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import menu.MenuService;

import java.util.ArrayList;
import java.util.List;

/**
 * An AsyncTask used to load MenuItemDetails for a requested item in the background.
 */
public class MenuItemLoadTask extends AsyncTask<RequestedItem, Void, List<MenuItemDetails>> {
    private MenuCallback callback;

    public MenuItemLoadTask(MenuCallback callback) {
        this.callback = callback;
    }

    @Override
    protected List<MenuItemDetails> doInBackground(RequestedItem... items) {
        List<MenuItemDetails> menuItemDetails = new ArrayList<>();

        if (items != null && items.length > 0) {
            // Only the first item is used and any extra arguments are ignored; with no items, an
            // empty list is delivered.
            RequestedItem requestedItem = items[0];

            MenuService menuService = new MenuService();
            menuService.addRequestedItem(requestedItem);
            // A new MenuService is built for each run, and the callback is also passed into the
            // service call.
            menuItemDetails = menuService.getMenuItemsWithFlags(callback, 4);
        }

        return menuItemDetails;
    }

    @Override
    protected void onPostExecute(List<MenuItemDetails> menuItemDetails) {
        if (menuItemDetails != null) {
            callback.onMenuItemsLoaded(menuItemDetails);
        }
    }
}
