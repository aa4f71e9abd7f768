package adapter;

import android.content.Context;
import android.database.Cursor;

import com.garrobex.common.ui.list.AbstractMenuSelection;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import java.util.List;

import app.menu.MenuItemBuilder;

/**
 * The selection of a list whose rows are items (uri, mime_type, state, account_id): the Menu
 * Service's items for the selected rows fill the selection menu. Subclasses filter the items
 * before they go into the menu and are handed them once they are in it.
 */
public abstract class MenuAdapterBase extends AbstractMenuSelection {
    protected String name;
    private final MenuItemBuilder rows;

    protected MenuAdapterBase(Context context) {
        super(context);
        rows = new MenuItemBuilder(context);
    }

    protected abstract void filterMenuItems(List<MenuItemDetails> menuItemDetailsList);

    protected abstract void addMenuItems(List<MenuItemDetails> menuItemDetailsList);

    @Override
    protected RequestedItem toRequestedItem(Object item) {
        return item instanceof Cursor ? rows.readRequestedItems((Cursor) item).get(0) : null;
    }

    @Override
    protected void onItemsPrepared(List<MenuItemDetails> menuItems) {
        filterMenuItems(menuItems);
    }

    @Override
    protected void onItemsBound(List<MenuItemDetails> menuItems) {
        addMenuItems(menuItems);
    }
}
