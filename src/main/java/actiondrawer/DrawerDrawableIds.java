package actiondrawer;

/**
 * Class containing drawable and drawable state resource identifiers.
 */
public final class DrawerDrawableIds {
	/**
	 * This is a raw resource id. It resolves only while the packaged resources keep this value.
	 */
	public static final int drawerForeground = 2131231375;
}
