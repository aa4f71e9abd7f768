/*
 * Wraps a menu item as an action-drawer button. It passes the icon, label and button type to
 * ButtonData with a fresh empty list, and keeps the item so a button can be traced back to it.
 */
package app.actiondrawer;

import android.graphics.drawable.Drawable;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.widget.actiondrawer.ActionButtonAdapter;
import com.garrobex.widget.actiondrawer.ButtonData;

import java.util.ArrayList;

public class MenuItemButtonData extends ButtonData {
    private MenuItemDetails menuItem;

    public MenuItemButtonData(int menuItemIconResId, Drawable icon, String label,
                              ActionButtonAdapter.ButtonType buttonType, MenuItemDetails menuItemDetails) {
        super(menuItemIconResId, icon, label, new ArrayList<>(), buttonType);
        menuItem = menuItemDetails;
    }

    public MenuItemDetails getMenuItem() {
        return menuItem;
    }
}
