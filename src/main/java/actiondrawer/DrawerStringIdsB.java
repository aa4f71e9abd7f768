package actiondrawer;

/**
 * Class containing closed and opened string resource identifiers.
 */
public final class DrawerStringIdsB {

    /**
     * The closed text resource identifier.
     */
    public static final int closedText = 2131820642;

    /**
     * The opened text resource identifier.
     */
    public static final int openedText = 2131820643;
}
