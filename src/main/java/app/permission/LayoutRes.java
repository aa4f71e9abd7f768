package app.permission;

/**
 * Layout resource ids used by the permission check.
 */
public final class LayoutRes {
	/**
	 * Resource id from the generated R class, exposed as a named constant.
	 */
	public static final int LAYOUT_DIALOG = R.layout.titled_floating_dialog;
}
