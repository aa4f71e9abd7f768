package actiondrawer;

/**
 * Class containing dimension resource identifiers of the action drawer.
 */
public final class DrawerDimenIds {

    /**
     * Padding between drawer buttons.
     */
    public static final int buttonSpacing = 2131165308;

    /**
     * The icon size of buttons in the drawer.
     */
    public static final int iconSize = 2131165309;

    /**
     * The padding between the drawer edges and the buttons.
     */
    public static final int drawerPadding = 2131165310;

    /**
     * Stroke width of grid dividers.
     */
    public static final int dividerWidth = 2131165804;
}
