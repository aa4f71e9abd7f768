package menu;

import java.util.ArrayList;

/**
 * The guest statuses sent with a menu request ("com.garrobex.menu.service.guests").
 */
public class GuestList {
    private final ArrayList<?> statuses;

    public GuestList(ArrayList<?> statuses) {
        this.statuses = statuses;
    }
}
