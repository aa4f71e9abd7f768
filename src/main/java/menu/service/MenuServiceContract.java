package menu.service;

import android.net.Uri;
import android.provider.BaseColumns;

/***
 * The contract exposed by the Menu Service content provider for data access.
 * 
 * */
public final class MenuServiceContract implements BaseColumns {
	/**
	 * Providers table of the Menu Service; it shares its authority with
	 * ResourcesContract.resourcesUri.
	 */
	public final static Uri providersUri = Uri.withAppendedPath(Uri.parse("content://com.garrobex.menu.service"), "providers");
	
	public final static class FallbackMenuContract
	{
		/**
		 * Menu table served under a separate fallback authority.
		 */
		public final static Uri menuUri = Uri.withAppendedPath(Uri.parse("content://com.garrobex.menu.service.fallback_provider"), "menu");
	}
}
