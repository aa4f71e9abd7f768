/*
 * Gives the calendar bucket its selection object: a menu selection that filters out no item, maps
 * every object to a null requested item, and does nothing when items are bound or prepared.
 */
package ixtevex;

import android.content.Context;

import app.calendar.CalendarEvent;

import com.garrobex.common.ui.list.AbstractMenuSelection;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import java.util.List;

public class BucketAdapter extends AbstractMenuSelection {

    public BucketAdapter(Context context) {
        super(context);
    }

    /**
     * Returns false on every path, so an event with id 0, any other event and any non-event item
     * are all kept.
     */
    public boolean filterOut(Object item) {
        if (item instanceof CalendarEvent) {
            CalendarEvent event = (CalendarEvent) item;
            // Events without an id are answered here, without asking the parent class
            if (event.getEventId() == 0) {
                return false;
            }
        }
        // The base selection filters nothing out.
        return false;
    }

    @Override
    protected RequestedItem toRequestedItem(Object object) {
        return null;
    }

    @Override
    protected void onItemsBound(List<MenuItemDetails> items) {

    }

    @Override
    protected void onItemsPrepared(List<MenuItemDetails> items) {

    }
}
