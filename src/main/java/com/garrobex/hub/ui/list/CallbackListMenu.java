/*
 * Menu adapter whose items are handed to a ShortcutTarget callback instead of being added by the
 * adapter itself. Filtering and action handling come from ListAdapterHelper.
 */
package com.garrobex.hub.ui.list;

import android.content.Context;

import app.shortcut.ShortcutTarget;

import com.garrobex.hub.perspective.PerspectiveView;
import com.garrobex.menu.MenuItemDetails;

import java.util.List;

public class CallbackListMenu extends ListAdapterHelper {

    /**
     * May be null, in which case the menu items are not handed on at all.
     */
    private ShortcutTarget<?, MenuItemDetails> callback;

    CallbackListMenu(final Context context, final PerspectiveView perspective, ShortcutTarget<?, MenuItemDetails> callback) {
        super(context, perspective);
        this.callback = callback;
    }

    @Override
    protected void addMenuItems(final List<MenuItemDetails> menuItemDetailsList) {
        if (callback != null) {
            // Hands the whole item list to the callback each time the adapter asks for items.
            callback.refreshShortcuts(menuItemDetailsList);
        }
    }

}
