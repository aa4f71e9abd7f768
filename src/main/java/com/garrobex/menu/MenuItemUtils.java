package com.garrobex.menu;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * A utility helper class that assists with the processing of an item.
 */
public final class MenuItemUtils {

    /**
     * Returns true if item1 and item2 have the same label resource.
     *
     * @param context context used to get the label resource of item1 and item2.
     * @param item1 the first menu item to check the intent label resource id
     * @param item2 the second menu item to check the intent label resource id
     * @return true if and only if item1 and item2 the intent label resource ID are equivalent.
     */
    static boolean haveSameLabelResource(final Context context,
                                                final MenuItemDetails item1,
                                                final MenuItemDetails item2) {
        // Either item being null gives false. getLabelResource resolves infrastructure resources
        // first, so resolved ids are compared.
        if (item1 != null && item2 != null) {
            if (item1.getLabelResource(context) == item2.getLabelResource(context)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if item1 and item2 have the same label.
     */
    static boolean haveSameNonLocalizedLabel(MenuItemDetails item1, MenuItemDetails item2) {
        // A null literal label on item1 gives false even when item2's is also null. Such items
        // fall through to the label-resource check.
        if (item1.getNonLocalizedLabel() != null && item2 != null) {
            if (TextUtils.equals(item1.getNonLocalizedLabel(), item2.getNonLocalizedLabel())) {
                return true;
            }
        }

        return false;
    }

    /**
     * The input items are changed too: each gets the given listener before being copied. Because
     * copies share the listeners object, originals and copies end up with the same filter. Null
     * entries are dropped.
     */
    public static ArrayList<MenuItemDetails> copyItemsWithListener(ArrayList<MenuItemDetails> items,
                                                                   MenuItemListeners listener)
    {
        final ArrayList<MenuItemDetails> result = new ArrayList<MenuItemDetails>(items.size());
        for (MenuItemDetails item : items)
        {
            if (item != null) {
                item.replaceListener(listener);
                MenuItemDetails newItem = new MenuItemDetails(item);

                result.add(newItem);
            }
        }
        return result;
    }

    /**
     * Returns if item1 and item2 have the same source application and type.
     */
    static boolean haveSameSourceAndType(Context context, MenuItemDetails item1,
                                         MenuItemDetails item2)
    {
        // Both items need a non-null MIME type and source package. getSourcePackage resolves
        // infrastructure items first, so two of them share a source.
        return (item1.getIntent().getType() != null &&
                item2.getIntent().getType() != null &&
                item1.getSourcePackage(context) != null &&
                item2.getSourcePackage(context) != null &&
                //only merge menu items that have the same origin
                TextUtils.equals(item1.getSourcePackage(context), item2.getSourcePackage(context)) &&
                //only merge menu items that have the same mime type
                TextUtils.equals(item1.getIntent().getType(), item2.getIntent().getType())
                );
    }
}
