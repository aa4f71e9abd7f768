package menu.service;

import android.net.Uri;

/***
 * The resources contract exposed by the Menu Service content provider for data access.
 * 
 * */
public final class ResourcesContract {
	/**
	 * Queried by MenuResourceCache, which reads the action, icon and label columns of each row.
	 */
	public final static Uri resourcesUri = Uri.withAppendedPath(Uri.parse("content://com.garrobex.menu.service"), "resources");
}
