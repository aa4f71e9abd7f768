package app.actiondrawer;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.widget.actiondrawer.ActionButtonAdapter;
import com.garrobex.widget.actiondrawer.ButtonData;

import java.util.List;

/**
 * Appends one MenuItemButtonData per menu item to a caller-owned list and returns that same list.
 */
public class ButtonDataBuilder {

    /**
     * This utility function creates ButtonData objects for each MenuItem found and adds them to the given
     * List of ButtonData items. This method can be called to quickly add the new Menu Items to an existing
     * list of buttons.
     *
     * @param context     the context associated with this app.
     * @param buttonList  the list the new buttons are added to.
     * @param menuItems   The list of {@link MenuItemDetails} that the action buttons will represent.
     * @return the given button list.
     */
    public static List<ButtonData> addMenuButtons(final Context context, final List<ButtonData> buttonList,
                                                  final List<MenuItemDetails> menuItems) {

        // If the list, context or items are null, nothing is added and the list comes back
        // unchanged, which may itself be null.
        if (buttonList != null && context != null && menuItems != null) {
            for (MenuItemDetails item : menuItems) {
                // Null entries are skipped, so the number of buttons added can be less than the
                // number of items.
                if (item == null) {
                    continue;
                }
                String label = (item.getLabel(context)).toString();
                Drawable icon = item.getIcon(context);
                int menuItemIconResId = item.getIconResource(context);
                MenuItemButtonData buttonData = new MenuItemButtonData(menuItemIconResId, icon, label,
                        ActionButtonAdapter.ButtonType.DEFAULT, item);
                // Buttons are appended in the same order as menuItems, after any buttons already
                // in the list.
                buttonList.add(buttonData);
            }
        }
        return buttonList;
    }

}
