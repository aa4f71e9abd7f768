package menu.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import app.log.Logger;

/***
 * The MenuResourceCache is a cache of action to resource information mappings.
 *
 */
public final class MenuResourceCache {
	
	/***
	 * Gets the icon resource identifier corresponding to the inputed action.
	 * 
	 * @param context Either the current application context or the Menu Service application context.
	 * 
	 * @param action The action.
	 * 
	 * @return The resource identifier of the icon.
	 * 
	 */
	public int getIcon(Context context, int action)
	{
		// All lookups and invalidate() take the same lock, so entries cannot be cleared while a
		// lookup is reading them.
		synchronized(cacheLock)
		{
			// A result of -1 means nothing is loaded: the query returned null or no rows, or
			// reading the rows threw.
			if (ensureLoaded(context) == false) {
				return -1;
			}
			
			int index = entries.indexOfKey(action);
			
			// An action with no row of its own falls back to the row for action 0. If the provider
			// sent no such row, the result is -1.
			if (index < 0) {
				index = entries.indexOfKey(0);
				if (index < 0) {
					return -1;
				}
			}
			
			return entries.valueAt(index).icon;
		}
	}
	
	/**
	 * Gets the label resource identifier corresponding to the inputed action. 
	 * 
	 * @param context Either the current application context or the Menu Service application context.
	 * 
	 * @param action The action.
	 * 
	 * @return The resource identifier of the label.
	 * 
	 */
	public int getLabel(Context context, int action)
	{
		// Uses the same lock, -1 result and action-0 fallback as getIcon.
		synchronized(cacheLock)
		{
			if (ensureLoaded(context) == false) {
				return -1;
			}
			
			int index = entries.indexOfKey(action);
			
			if (index < 0) {
				index = entries.indexOfKey(0);
				if (index < 0) {
					return -1;
				}
			}
			
			return entries.valueAt(index).label;
		}
	}
	
	/**
	 * Gets the secondary label resource identifier corresponding to the inputed action.
	 * 
	 * @param context Either the current application context or the Menu Service application context.
	 * 
	 * @param action The action.
	 * 
	 * @return The resource identifier of the secondary label.
	 * 
	 */
	public int getSecondaryLabel(Context context, int action)
	{
		synchronized(cacheLock)
		{
			if (ensureLoaded(context) == false) {
				return -1;
			}
			
			int index = entries.indexOfKey(action);
			
			if (index < 0) {
				index = entries.indexOfKey(0);
				if (index < 0) {
					return -1;
				}
			}
			
			return entries.valueAt(index).secondaryLabel;
		}
	}
	
	/**
	 * Gets the shortcut resource identifier corresponding to the inputed action.
	 * 
	 * @param context Either the current application's context or the Menu Service application context.
	 * @param action The action.
	 * 
	 * @return The resource identifier of the shortcut resource.
	 * 
	 */
	public int getShortcut(Context context, int action)
	{
		synchronized(cacheLock)
		{
			if (ensureLoaded(context) == false) {
				return -1;
			}
			
			int index = entries.indexOfKey(action);
			
			if (index < 0) {
				index = entries.indexOfKey(0);
				if (index < 0) {
					return -1;
				}
			}
			
			return entries.valueAt(index).shortcut;
		}
	}
	
	/**
	 * Clears the entries so the next lookup queries the provider again. The package receiver calls
	 * this.
	 */
	void invalidate()
	{
		synchronized(cacheLock)
		{
			entries = null;
		}
	}
	
	/***
	 * Gets an instance of MenuServiceResourceCache.
	 * 
	 * @return An instance of MenuServiceResourceCache.
	 * 
	 */
	public static MenuResourceCache getInstance()
	{
		return SingletonHolder.instance;
	}
	
	/***
	 * Registers the MenuServiceResourceCache for updates to the BBCI infrastructure.
	 * 
	 * Note: This is required for the cache to be invalidated when the infrastructure package changes.
	 * 
	 * @param context The current application's context.
	 * 
	 */
	public static MenuResourceCache register(Context context)
	{
		// classLock keeps concurrent callers from registering the receiver more than once.
		synchronized(classLock)
		{
			if (SingletonHolder.registered) {
				return getInstance();
			}
			else {
				// The receiver is registered on the application context rather than the caller's
				// component. If that context is null, nothing is registered and a later call can
				// try again.
				context = context.getApplicationContext();
				if (context == null) {
					return getInstance();
				}
				else {
					SingletonHolder.registered = true;
				}
			}
			
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
			intentFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
			intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
			// Package broadcasts carry a package: data URI, and a filter without this scheme would
			// match none of them.
			intentFilter.addDataScheme("package");
			
			context.registerReceiver(SingletonHolder.receiver, intentFilter, Context.RECEIVER_EXPORTED);
		}
		
		return getInstance();
	}
	
	private MenuResourceCache()
	{
	}
	
	/**
	 * Callers must hold cacheLock. This loads every provider row on first use and after
	 * invalidate().
	 */
	private boolean ensureLoaded(Context context)
	{
		if (entries == null) {
			Cursor cursor = context.getContentResolver().query(ResourcesContract.resourcesUri, null, null, null, null);
			
			if (cursor != null) {
				// a failure while reading or closing the cursor reports the cache as not loaded
				try {
					try {
						final int count = cursor.getCount();
						entries = new SparseArray<CacheEntry>(count);
						
						// With zero rows, entries is left empty but not null. Later calls then
						// skip the query until invalidate(), and every lookup returns -1.
						if (count > 0) {
							// Columns are found by name, so the provider's column order does not
							// matter.
							final int actionIndex = cursor.getColumnIndex("action");
							final int iconIndex = cursor.getColumnIndex("icon");
							final int labelIndex = cursor.getColumnIndex("label");
							final int shortcutIndex = cursor.getColumnIndex("shortcut");
							final int secondaryLabelIndex= cursor.getColumnIndex("secondary_label");
							
							while (cursor.moveToNext()) {
								readEntry(cursor, actionIndex, iconIndex, labelIndex, shortcutIndex, secondaryLabelIndex);
							}
						}
						else {
							return false;
						}
					}
					finally {
						// Runs on every path, including the early return for an empty cursor.
						cursor.close();
					}
					
					return true;
				}
				catch (Exception ignore) {
					entries = null;
				}
				
				return false;
			}
			else {
				return false;
			}
		}
		else {
			return true;
		}
	}
	
	/**
	 * shortcut and secondary_label are optional and default to 0. action, icon and label are read
	 * without that check.
	 */
	private void readEntry(Cursor cursor, int actionIndex, int iconIndex, int labelIndex, int shortcutIndex, int secondaryLabelIndex)
	{
		final int shortcut = (shortcutIndex == -1 ? 0 : cursor.getInt(shortcutIndex));
		final int secondaryLabel = (secondaryLabelIndex == -1 ? 0 : cursor.getInt(secondaryLabelIndex));
		final int action = cursor.getInt(actionIndex);
		
		// SparseArray.append is cheapest for ascending actions. A repeated action keeps the values
		// from its last row.
		entries.append(action, new CacheEntry(cursor.getInt(iconIndex), cursor.getInt(labelIndex), shortcut, secondaryLabel));
	}
	
	private final Object cacheLock = new Object();
	private SparseArray<CacheEntry> entries = null;
	
	/**
	 * The instance and receiver are created when this holder is first used. registered is read and
	 * written only under classLock.
	 */
	private static class SingletonHolder
	{
		private static boolean registered = false;
		private static final MenuResourceCache instance = new MenuResourceCache();
		private static final InfrastructureUpdateReceiver receiver = new InfrastructureUpdateReceiver();
	}
	
	private static class InfrastructureUpdateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			Uri packageData = intent.getData();
			if (packageData == null) {
				return;
			}
			
			// For a package: URI the scheme-specific part is the package name.
			final String target = packageData.getEncodedSchemeSpecificPart();
			// Only changes to the infrastructure package invalidate the cache. TextUtils.equals
			// also accepts a null part.
			if (TextUtils.equals(target, "com.garrobex.infrastructure") == false) {
				return;
			}
			
			Logger.debug("MenuServiceResCache", "BBCI Updated, invalidating MenuServiceResourceCache");
			MenuResourceCache.getInstance().invalidate();
		}
	}
	
	private class CacheEntry
	{
		CacheEntry(int iconId, int labelId, int shortcutId, int secondaryLabelId) {
			icon = iconId;
			label = labelId;
			shortcut = shortcutId;
			secondaryLabel = secondaryLabelId;
		}
		int icon, label, shortcut, secondaryLabel;
	}
	
	private final static Object classLock = new Object();
}
