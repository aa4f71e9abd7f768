package app.permission;

import com.garrobex.hub.R;

/**
 * String resource ids used by the permission check.
 */
public final class StringRes {
	/**
	 * Title and message resource ids from the generated R class.
	 */
	public static final int TITLE_STRING = R.string.title_ciq_not_installed;
	public static final int MESSAGE_STRING = R.string.message_ciq_not_installed;
}
