package actiondrawer;

/**
 * Class containing a label resource identifier.
 */
public final class DrawerStringIdsA {

    /**
     * The label resource identifier.
     */
    public static final int openedItemsText = 2131689472;
}
