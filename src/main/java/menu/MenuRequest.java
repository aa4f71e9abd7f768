package menu;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import java.util.ArrayList;

/**
 * Contains the information for a request of MenuItems to be built
 */
public class MenuRequest {
    /**
     * All fields stay null, or 0 for the counts, until their setters run. The getters hand back
     * the stored references, so a caller that changes a returned list changes the request itself.
     */
    private ArrayList<RequestedItem> requestedItems;
    private int previousCount;
    private int type;
    private GuestList guests;
    private ArrayList<MenuItemDetails> existingItems;

    public ArrayList<MenuItemDetails> getExistingItems() {
        return existingItems;
    }

    public int getPreviousCount() {
        return previousCount;
    }

    public ArrayList<RequestedItem> getRequestedItems() {
        return requestedItems;
    }

    public int getType() {
        return type;
    }

    /**
     * Sets the list of menu item details that already exist
     * @param items the list to set
     */
    public void setExistingItems(final ArrayList<MenuItemDetails> items) {
        existingItems = items;
    }

    /**
     * Sets the guest history
     * @param guestList the guest list
     */
    public void setGuests(final GuestList guestList) {
        guests = guestList;
    }

    /**
     * Sets the number of previously returned items
     * @param count the count to set
     */
    public void setPreviousCount(final int count) {
        previousCount = count;
    }

    /**
     * Sets a list of {@link RequestedItem} for the request
     * @param items the list of items being requested
     */
    public void setRequestedItems(final ArrayList<RequestedItem> items) {
        // The list is stored as given, not copied. Later changes by the caller show through
        // getRequestedItems.
        requestedItems = items;
    }

    /**
     * Sets type for this request
     * @param array the type parameter
     */
    public void setType(final int array) {
        // No range check is done here. buildRequest passes only a value that survived its flag-bit
        // test.
        type = array;
    }
}
