package actiondrawer;

/**
 * Class containing color identifiers
 */
public final class DrawerColorIds {

    /**
     * Selected text color.
     */
    public static final int selectedTextColor = 2131100006;
}
