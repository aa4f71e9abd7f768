/*
 * Menu adapter tied to a PerspectiveView. A filter lets the view handle a chosen item first. In
 * selection mode, filterMenuItems removes the listed actions. In every mode it then passes the
 * list to two EmailViewUtils helpers.
 */
package com.garrobex.hub.ui.list;

import android.content.Context;

import com.garrobex.emailviews.ui.EmailViewUtils;
import com.garrobex.hub.perspective.PerspectiveView;
import com.garrobex.menu.MenuItemDetails;

import adapter.MenuAdapterBase;

import java.util.HashSet;
import java.util.List;
import java.util.Vector;

public class ListAdapterHelper extends MenuAdapterBase {

    // Menu actions removed from the list while in selection mode
    private static final HashSet<Integer> priorityMenuIds = new HashSet() {{
        add(42);
        add(43);
        add(15);
        add(58);
    }};
    /**
     * Used by the selection filter and by filterMenuItems, so it must not be null.
     */
    private PerspectiveView perspective;

    ListAdapterHelper(final Context context, final PerspectiveView perspective) {
        super(context);
        this.perspective = perspective;
        // A chosen selection menu item goes to the screen first; one it takes is not launched.
        addFilter(new MenuItemDetails.MenuItemFilter() {
            @Override
            public boolean matches(final MenuItemDetails menuItemDetails) {
                return perspective.onActionItemSelected(menuItemDetails);
            }
        });
    }

    @Override
    protected void addMenuItems(final List<MenuItemDetails> menuItemDetailsList) {

    }

    void setName(final String name) {
        // Sets the name field inherited from MenuAdapterBase.
        this.name = name;
    }

    @Override
    protected void filterMenuItems(final List<MenuItemDetails> menuItemDetailsList) {
        if (perspective.isSelectionMode()) {
            // Matches are collected first and removed after the loop, because removing from the
            // list while iterating it would throw ConcurrentModificationException.
            Vector<MenuItemDetails> prioritisedMenuItems = new Vector<>();

            for (MenuItemDetails menuItemDetails : menuItemDetailsList) {
                if (!priorityMenuIds.contains(menuItemDetails.getAction())) {
                    continue;
                }

                prioritisedMenuItems.add(menuItemDetails);

                //Short circuit processing
                if (prioritisedMenuItems.size() == priorityMenuIds.size()) {
                    break;
                }
            }
            // Uses MenuItemDetails equality, removing every list entry equal to a collected item.
            menuItemDetailsList.removeAll(prioritisedMenuItems);
        }

        // Runs in both modes, after any removal.
        EmailViewUtils.markReadReceiptPrompt(menuItemDetailsList);
        // The second helper is given the priority-menu launch action to act on within the list.
        EmailViewUtils.moveFirstWithAction(menuItemDetailsList, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_LAUNCH_PRIORITY_MENU");
    }
}
