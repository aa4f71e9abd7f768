package actiondrawer;

/**
 * Class containing drawer item resource identifiers.
 */
public final class DrawerLayoutIdsA {
	/**
	 * DrawerItem Layout.
	 */
	public static final int drawerItemLayout = 2131361812;
	
	/**
	 * DrawerItemAlt Layout.
	 */
	public static final int drawerItemLayoutAlt = 2131361813;
}
