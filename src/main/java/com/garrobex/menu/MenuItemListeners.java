/*
 * Fans one listener slot out to separate lists of menu-item click, view click and filter
 * callbacks, each created empty in the constructor.
 */
package com.garrobex.menu;

import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * An object that can listen to the MenuItemDetails and equivalent android List/Click listeners and
 * additional MenuItemDetails filters.
 */
public class MenuItemListeners implements MenuItem.OnMenuItemClickListener, View.OnClickListener,
        MenuItemDetails.MenuItemFilter {

    private ArrayList<MenuItem.OnMenuItemClickListener> menuItemClickListeners = null;
    private ArrayList<View.OnClickListener> clickListeners = null;
    private ArrayList<MenuItemDetails.MenuItemFilter> filters = null;

    public MenuItemListeners() {
        menuItemClickListeners = new ArrayList<MenuItem.OnMenuItemClickListener>();
        clickListeners = new ArrayList<View.OnClickListener>();
        filters = new ArrayList<MenuItemDetails.MenuItemFilter>();
    }

    public void addFilter(MenuItemDetails.MenuItemFilter filter) {
        filters.add(filter);
    }

    public void clearFilters() {
        filters.clear();
    }

    /**
     * Returns the live list, not a copy, so callers' changes affect this object;
     * MenuItemDetails.addListeners relies on this to skip filters already present.
     */
    public List<MenuItemDetails.MenuItemFilter> getFilters() {
        return filters;
    }

    @Override
    public void onClick(final View view) {
        for (View.OnClickListener onClickListener : clickListeners) {
            onClickListener.onClick(view);
        }
    }

    @Override
    public boolean onMenuItemClick(final MenuItem menuItem) {
        for (MenuItem.OnMenuItemClickListener listener : menuItemClickListeners) {
            listener.onMenuItemClick(menuItem);
        }
        // Every registered listener is called, but false is always returned, so the click is never
        // reported as consumed.
        return false;
    }

    @Override
    public boolean matches(MenuItemDetails menuItemDetails) {
        // Every filter is asked, with no early exit, and the result is true if at least one
        // matched; an empty list gives false.
        boolean matched = false;
        for (MenuItemDetails.MenuItemFilter filter : filters) {
            final boolean result = filter.matches(menuItemDetails);
            if (result) {
                matched = true;
            }
        }
        return matched;
    }
}
