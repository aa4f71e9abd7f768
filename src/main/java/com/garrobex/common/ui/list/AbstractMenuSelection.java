package com.garrobex.common.ui.list;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import app.adapter.CursorRowHandler;
import app.log.Logger;
import menu.MenuService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Base implementation for showing menu items based on a collection of selected items.
 * <p/>
 * For more details around CAB D operations, see one of the implementations that 
 * extends this abstract class.
 */
public abstract class AbstractMenuSelection implements CursorRowHandler {


    protected Context context;
    /**
     * Null until the first add or setSelectedItems. Readers treat null as empty.
     */
    protected List<RequestedItem> selectedItems;

    // The menu service that builds the menu items for the selected items
    protected MenuService menuBuilder;

    // The list of filters that controls which menu items can be visible
    private ArrayList<MenuItemDetails.MenuItemFilter> menuItemFilters = null;
    
    /**
     * The pending load. It is cancelled when a newer load starts, so only the latest result
     * reaches the menu.
     */
    private MenuItemLoader loadTask;
    /**
     * True after removal, clear or replacement, so the next load requests every selected item.
     * Starting a load sets it false, so later adds send only the newest item.
     */
    private boolean selectionChanged = false;
    /**
     * True before the first load and again after clear. It forces that load to replace the
     * builder's existing items.
     */
    private boolean initialLoad = true;

    public AbstractMenuSelection(Context context) {
        this.context = context;
        this.menuItemFilters = new ArrayList<MenuItemDetails.MenuItemFilter>();
    }

    /**
     * Implementers should convert the given item into the requested item used to build menus.
     *
     * @param item The item to convert
     * @return the requested item for the given item
     */
    protected abstract RequestedItem toRequestedItem(Object item);

    /**
     * Override this method to be notified when the list of menu items has been loaded.
     *
     * @param menuItems The list of menu items that will be loaded
     */
    protected abstract void onItemsPrepared(List<MenuItemDetails> menuItems);

    /**
     * Override this method to be notified when the list of menu items has been added to the existing menu.
     *
     * @param menuItems The list of menu items that will be loaded
     */
    protected abstract void onItemsBound(List<MenuItemDetails> menuItems);

    /**
     * Removes the given item from consideration when rendering menus. It is not an error to provide
     * an item that was never added.
     *
     * @param messageId The target item to remove
     */
    private void removeItem(RequestedItem messageId) {
        if ((selectedItems == null) || (messageId == null)) {
            return;
        }

        // Matches by id, not identity. Removing inside the for-each is valid only because the loop
        // breaks immediately afterwards; continuing would throw ConcurrentModificationException.
        for (RequestedItem messageItem : selectedItems) {
            if (messageItem.getId().equals(messageId.getId())) {
                selectedItems.remove(messageItem);
                selectionChanged = true;
                break;
            }
        }
    }

    /**
     * Ensures the menu builder is set, providing a new instance with just the menu filter if missing.
     *
     * @return true if a new menuBuilder was initialized, otherwise false.
     */
    private boolean initMenuBuilder() {
        boolean newInstanceCreated = false;

        if (menuBuilder == null) {
            menuBuilder = new MenuService();
            newInstanceCreated = true;
            // The combined filter is installed only if at least one filter exists when the builder
            // is created. It reads menuItemFilters on every call, so filters added later also
            // apply. If none existed at creation, later filters apply only once the builder is
            // recreated.
            if (menuItemFilters.size() > 0) {
                menuBuilder.setMenuFilter(new MenuItemDetails.MenuItemFilter() {
                    @Override
                    public boolean matches(MenuItemDetails menuItem) {
                        // A menu item passes if any filter matches.
                        boolean valid = false;
                        Iterator<MenuItemDetails.MenuItemFilter> it = menuItemFilters.iterator();
                        while (it.hasNext()) {
                            MenuItemDetails.MenuItemFilter filter = it.next();
                            if (filter.matches(menuItem)) {
                                valid = true;
                            }
                        }
                        return valid;
                    }
                });
            }
        }

        return newInstanceCreated;
    }

    private void ensureSelectedList() {
        if (this.selectedItems == null) {
            this.selectedItems = new ArrayList<RequestedItem>();
        }
    }

    private void loadMenuItems(final Menu menu) {
        if (selectedItems == null) {
            Logger.info("AbstractMenuServiceCabD", "No selected items");
            return;
        }

        final List<RequestedItem> items;

        // Without a selection change or an unfinished load only the most recently added item is requested
        if (selectionChanged || loadTask != null) {
            // A copy, so later changes to the selection do not reach the background task.
            items = new ArrayList<RequestedItem>(selectedItems);
        } else {
            items = new ArrayList<RequestedItem>();
            int size = selectedItems.size();

            // An empty selection sends an empty request, which makes the loader drop the menu
            // builder.
            if (size > 0) {
                items.add(selectedItems.get(size - 1));
            }
        }

        if (loadTask != null) {
            // cancel(false) does not interrupt a running task; its result is discarded because
            // isCancelled() is then true.
            loadTask.cancel(false);
        }

        // The builder's items are replaced when the whole selection is resent or on the first
        // load, and appended to otherwise.
        loadTask = new MenuItemLoader(menu, selectionChanged || initialLoad || loadTask != null);

        // The task is executed concurrently
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, items.toArray(new RequestedItem[items.size()]));

        initialLoad = false;
        selectionChanged = false;
    }

    @Override
    public boolean onCreateSelectionMenu(Menu menu) {
        loadMenuItems(menu);
        return true;
    }

    @Override
    public boolean contains(Object item) {
        RequestedItem target = toRequestedItem(item);

        return isAlreadySelected(target);
    }

    @Override
    public boolean select(Object item) {
        boolean result = false;

        if (item != null) {
            RequestedItem target = toRequestedItem(item);

            if ((target != null) && !isAlreadySelected(target)) {
                ensureSelectedList();
                this.selectedItems.add(target);
                // Unless a full reload is pending, the next load sends only this item, which is
                // appended to the builder.
                result = true;
            }
        }

        if (!result) {
            Logger.info("AbstractMenuServiceCabD", "Selected item could not be added");
        }

        return result;
    }

    @Override
    public void deselect(Object item) {
        RequestedItem target = toRequestedItem(item);
        removeItem(target);
    }

    @Override
    public int getSelectedCount() {
        return (selectedItems != null) ? selectedItems.size() : 0;
    }

    @Override
    public void clearSelection() {
        if (selectedItems != null) {
            selectedItems.clear();
        }

        selectionChanged = true;
        // The empty request drops the builder. initialLoad is set afterwards, so the next load
        // after clear replaces.
        loadMenuItems(null);
        initialLoad = true;
    }

    /**
     * Adds the specified filter to the existing collection, ignored if it has already been added
     *
     * @param menuItemFilter the filter to use
     */
    public void addFilter(MenuItemDetails.MenuItemFilter menuItemFilter) {
        // Duplicates are detected with equals and ignored.
        if (!menuItemFilters.contains(menuItemFilter)) {
            menuItemFilters.add(menuItemFilter);
        }
    }

    /**
     * Determines whether the given item has already been selected.
     *
     * @param messageId The item to target
     * @return true if the item has been selected, otherwise false.
     */
    boolean isAlreadySelected(RequestedItem messageId) {
        boolean exists = false;

        if ((selectedItems == null) || (messageId == null)) {
            return exists;
        }

        for (RequestedItem messageItem : selectedItems) {
            if (messageItem.getId().equals(messageId.getId())) {
                exists = true;
                Logger.info("AbstractMenuServiceCabD", "Selected item already exists");
                break;
            }
        }

        return exists;
    }

    /**
     * Gets the list of messages that are currently considered selected.
     *
     * @return the list of selected items
     */
    public List<RequestedItem> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Sets the list of selected items and attempts to build menu items based on them.
     *
     * @param selectedItems The list of selected items
     */
    void setSelectedItems(List<RequestedItem> selectedItems) {
        // Null is ignored. The given list is kept as is, so later changes by the caller alter the
        // selection.
        if (selectedItems != null) {
            ensureSelectedList();
            this.selectedItems = selectedItems;
            selectionChanged = true;
            loadMenuItems(null);
        }
    }

    @Override
    public boolean onSelectionMenuItemClicked(MenuItem item) {
        // Every menu item selection is reported as handled.
        return true;
    }

    /**
     * Internal class for loading the menu items and populating a target menu from the results.
     */
    private class MenuItemLoader extends AsyncTask<RequestedItem, Void, List<MenuItemDetails>> {
        private Menu menu;
        private boolean replaceExisting;

        MenuItemLoader(Menu menu, boolean replaceExisting) {
            this.menu = menu;
            this.replaceExisting = replaceExisting;
        }

        @Override
        protected List<MenuItemDetails> doInBackground(RequestedItem... items) {
            List<MenuItemDetails> menuDetails = Collections.emptyList();

            List<RequestedItem> requestedItems = Arrays.asList(items);

            // Locking on the class serialises loaders across all instances, so tasks on the thread
            // pool never touch menuBuilder at the same time.
            synchronized (MenuItemLoader.class) {
                // A superseded task leaves the builder untouched, so it cannot follow a newer load.
                if (isCancelled()) {
                    return menuDetails;
                }
                if (requestedItems.size() > 0) {
                    boolean newInstanceCreated = initMenuBuilder();
                    // A freshly created builder is already empty; an existing one is cleared only
                    // when replacing.
                    if (!newInstanceCreated && replaceExisting) {
                        menuBuilder.clearAll();
                    }

                    menuBuilder.addRequestedItems(requestedItems);

                    // A superseded task skips the menu lookup, and menuDetails stays the empty
                    // list.
                    if (!isCancelled()) {
                        menuDetails = menuBuilder.getMenuItems(context);
                    }
                } else {
                    // Dropping the builder makes the next load create a fresh one with the current
                    // filters.
                    menuBuilder = null;
                }
            }

            return menuDetails;
        }

        @Override
        protected void onPostExecute(List<MenuItemDetails> menuItems) {
            // A superseded task leaves the menu and loadTask untouched.
            if (!isCancelled()) {
                if (menu != null) {
                    menu.clear();
                }

                if (!menuItems.isEmpty()) {
                    onItemsPrepared(menuItems);
                    MenuService.populateMenu(context, menu, menuItems);
                    onItemsBound(menuItems);
                }

                loadTask = null;
            }
        }

        @Override
        protected void onPreExecute() {
            if (menu != null) {
                for (int i = 0; i < menu.size(); i++) {
                    // Current entries are disabled while loading, so they cannot be chosen before
                    // the menu is rebuilt.
                    menu.getItem(i).setEnabled(false);
                }
            }
        }
    }
}
