package actiondrawer;

/**
 * Class containing the drawer's animation integer resource identifiers.
 */
public final class DrawerLayoutIdsA {
	/**
	 * The animation duration.
	 */
	public static final int animationDuration = 2131361812;
	
	/**
	 * The fade duration.
	 */
	public static final int fadeDuration = 2131361813;
}
