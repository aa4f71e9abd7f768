package actiondrawer;

/**
 * Class containing title and subtitle string resource identifiers.
 */
public final class DrawerStringIdsB {

    /**
     * The title resource identifier.
     */
    public static final int drawerTitle = 2131820642;

    /**
     * The subtitle resource identifier.
     */
    public static final int drawerSubtitle = 2131820643;
}
