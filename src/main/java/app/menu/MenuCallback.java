package app.menu;

import android.content.Context;

import com.garrobex.menu.MenuItemDetails;

import java.util.List;

/**
 * Receives the menu items loaded for a requested item; gives the context the Menu Service is
 * queried in.
 */
public interface MenuCallback {
    Context getContext();

    void onMenuItemsLoaded(List<MenuItemDetails> items);
}
