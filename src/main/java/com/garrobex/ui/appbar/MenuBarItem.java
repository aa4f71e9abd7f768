package com.garrobex.ui.appbar;

/**
 * Bar items that carry a menu (AppBarItem) report to a MenuListener.
 */
public interface MenuBarItem {

    /**
     * Told when the item is attached, updated or detached, and when one of its menu items is
     * clicked.
     */
    interface MenuListener extends AppBarItem.Listener {
    }
}
