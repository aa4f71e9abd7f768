/*
 * Content URI for the suggest table and the three columns it returns.
 */
package app.provider;

import android.net.Uri;

public final class SuggestContract extends ProviderBase {
	public static final Uri suggestUri = Uri.parse("content://com.garrobex.analytics/" + "suggest");
	public static final String[] suggestColumns = {"display_name", "address", "address_category"};
}
