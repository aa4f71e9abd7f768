package actiondrawer;

/**
 * Class containing the view ids of the drawer row layout.
 */
public final class ContactInfo {
    public static final int buttonContainer = com.garrobex.hub.R.id.action_drawer_button_layout;
    public static final int buttonIcon = com.garrobex.hub.R.id.action_drawer_button_icon;
    public static final int buttonText = com.garrobex.hub.R.id.action_drawer_button_text;
}
