package actiondrawer;

/**
 * Class containing drawer layout resource identifiers.
 */
public final class DrawerLayoutIdsB {
	/**
	 * The layout for single rows.
	 */
	public static final int drawerRowLayout = 2131492894;

	/**
	 * The layout for grid drawers.
	 */
	public static final int drawerGridLayout = 2131492895;
}
