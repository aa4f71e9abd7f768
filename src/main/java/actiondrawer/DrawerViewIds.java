package actiondrawer;

/**
 * Class containing the view ids of the drawer grid layout.
 */
public final class DrawerViewIds {
    public static final int barContainer = com.garrobex.hub.R.id.action_drawer_bar_container;
    public static final int buttonContainer = com.garrobex.hub.R.id.action_drawer_button_container;
    public static final int scrollView = com.garrobex.hub.R.id.action_drawer_scroll_view;
}
