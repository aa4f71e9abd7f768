package actiondrawer;

/**
 * Class containing color identifiers
 */
public final class DrawerColorIds {

    /**
     * Drawer background color.
     */
    public static final int drawerColor = 2131100006;
}
