package com.garrobex.profile;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;
import android.widget.Toast;

import app.device.DeviceIds;
import app.hybrid.client.HybridContentResolver;
import app.hybrid.client.HybridUriHelper;
import app.log.DeviceUtils;
import app.log.Logger;
import app.log.NotificationHelper;
import app.profile2.ChangeListener;
import app.profile2.StringResourceIds;

import com.garrobex.hybridagentclient.CrossProfileState;
import com.google.common.base.Preconditions;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import lombok.SneakyThrows;

/**
 * A wrapper for handling profile redirection of intents and API calls.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class ProfileManager
{
	/**
	 * This is set once per process and read and written only while profilesLock is held.
	 */
	private static BroadcastReceiver profileChangeReceiver;
	/**
	 * null means not fetched yet or invalidated by a profile broadcast.
	 */
	private static ProfileValue[] cachedProfiles;
	private static byte cachedPolicyState;
	/**
	 * Keyed by the identity string; the map is read on the main thread while other threads
	 * register and unregister.
	 */
	private static Map<String, CommunicationObserver> communicationObservers = new ConcurrentHashMap<>();

	/** Contains the current profile information */
	private static ProfileValue currentProfile = null;
	private static CrossProfileState crossProfileState = CrossProfileState.UNKNOWN;
	private static final Object crossProfileLock = new Object();

	private static final Object profilesLock = new Object();
	/**
	 * This is an uptime value in milliseconds; it drives the 1000 ms recheck of DISABLED_RECHECK.
	 */
	private static long lastCrossProfileCheck = 0;

	private static final Executor executor = Executors.newCachedThreadPool();

	private final static String TAG = "ProfileManager";

	/**
	 * data holds the data object given at registration and is passed back on every
	 * notification.
	 */
	private static class CommunicationObserver {
		public ChangeListener observer;
		public Object data;
	}

	/**
	 * This method can be used to check if pending synchronisation
	 * requests exist for the specified account.
	 *
	 * @param context the application context
	 * @param profileId the serial number of the profile to be queried
	 * @param account the account whose setting we wish to query
	 * @param authority the authority whose setting we wish to query
	 * @return true if there are pending requests, false otherwise
	 */
	public static boolean isSyncPending(Context context, long profileId, Account account, String authority)
	{
		boolean result = false;

		// With a null context the static ContentResolver call is used, because it needs no
		// context. The null check must come first, since isCurrentProfile dereferences the
		// context.
		if (context == null || isCurrentProfile(context, ProfileValue.of(profileId)))
		{
			result = ContentResolver.isSyncPending(account, authority);
		}
		else if (isCrossProfileEnabled(context))
		{
			try
			{
				// Outside an incoming binder call, Binder.getCallingUid() returns this process's
				// own uid. A SecurityException from the other profile leaves the default result of
				// false.
				result = HybridContentResolver.isSyncPending(account, authority, context,
						android.os.Binder.getCallingUid());
			}
			catch (SecurityException e)
			{
			}
		}

		return result;
	}

	/**
	 * Determines if the specified profile is the only managed profile.
	 *
	 * @param context the application context
	 * @param profileValue the profile to be queried
	 * @return true if the specified profile is the only managed profile
	 */
	public static boolean isOnlyManagedProfile(Context context,
	                                           ProfileValue profileValue)
	{
		// Because the fallback in isManagedProfile needs at least two profiles, this can be true
		// only through the device-owner or profile-owner checks.
		return isManagedProfile(context, profileValue)
				&& getAllProfiles(context).length == 1;
	}

	/**
	 * Provides support for opening a file attachment from the specified profile.
	 *
	 * @param activity the caller activity
	 * @param profileValue the profile containing the file attachment
	 * @param intent the Intent to be started with the URI of the file attachment
	 * @return {@link ParcelFileDescriptor} of the opened attachment,
	 * <code>null</code> if the file could not be opened
	 */
	public static ParcelFileDescriptor openAttachmentFile(Activity activity,
	                                                      ProfileValue profileValue, Intent intent)
	{
		final String method = "OPEN_ATTACHMENT_FILE";
		Log.i(TAG, "(profile " + profileValue.serialNumber + ") " + method + " "
				+ intent);

		ParcelFileDescriptor pfd = null;
		Context context = activity.getApplicationContext();

		if (isCurrentProfile(context, profileValue))
		{
			try
			{
				// The attachment is opened read-only. Any failure is logged and the method returns
				// null.
				pfd = activity.getContentResolver().openFileDescriptor(
						intent.getData(), "r");
			}
			catch (Exception e)
			{
				Log.e(TAG, e.toString());
			}
		}
		else
		{
			try
			{
				// Only IllegalArgumentException is caught here; other exceptions from the
				// connection manager reach the caller.
				pfd = ProfileConnectionManager.INSTANCE.openFileDescriptor(context,
						profileValue, intent);
			}
			catch (IllegalArgumentException iae)
			{
				Log.e(TAG, "(profile " + profileValue.serialNumber
						+ ") error opening attachment: " + iae);
			}
		}

		return pfd;
	}

	/**
	 * Retrieve a file with the given URI, and return it as an
	 * {@link AssetFileDescriptor}.
	 *
	 * @param context the application context
	 * @param profileId the serial number of the profile containing the file
	 * @param uri the URI whose file is to be opened
	 * @param type the file's MIME type
	 * @param opts additional options
	 * @return the file's {@link AssetFileDescriptor}
	 * @see ContentResolver#openTypedAssetFileDescriptor
	 */
	@SneakyThrows
	public static AssetFileDescriptor openTypedAssetFile(Context context,
	                                                     long profileId, Uri uri, String type, Bundle opts)
			throws FileNotFoundException
	{
		// The FileNotFoundException from either resolver reaches the caller; @SneakyThrows lets the
		// cross-profile branch's other IOExceptions escape undeclared. Unlike the other data methods, the cross-profile branch does not check
		// isCrossProfileEnabled first.
		AssetFileDescriptor afd = null;
		{
			// The debug branch differs from the else branch only by timing the call, so both
			// expressions must be changed together.
			if (Log.isLoggable(TAG, Log.DEBUG))
			{
				long currentTimeInMillis = SystemClock.uptimeMillis();
				afd = isCurrentProfile(context, ProfileValue.of(profileId)) ?
						context.getContentResolver().openTypedAssetFileDescriptor(uri, type, opts) :
						HybridContentResolver.openTypedAssetFileDescriptor(context, uri, type, opts,
								HybridUriHelper.getSecondaryUserId(context), android.os.Binder.getCallingUid());

				if (afd != null) {
					long diff = SystemClock.uptimeMillis() - currentTimeInMillis;
					Log.d(TAG, "Elapsed time to get " + uri + " from profile " + profileId + " in milliseconds " + diff);
				}
			}
			else
				afd = isCurrentProfile(context, ProfileValue.of(profileId)) ?
						context.getContentResolver().openTypedAssetFileDescriptor(uri, type, opts) :
						HybridContentResolver.openTypedAssetFileDescriptor(context, uri, type, opts,
								HybridUriHelper.getSecondaryUserId(context), android.os.Binder.getCallingUid());

			Log.i(TAG, "(profile " + profileId + ") OPEN_TYPED_ASSET_FILE" + uri);
		}
		return afd;
	}

	/**
	 * Queries a content provider in the profile with the given serial number.
	 *
	 * @param context the application context
	 * @param profileId the serial number of the profile to be queried
	 * @param uri the URI of the content provider to query
	 * @param projection a list of which columns to return
	 * @param selection a filter declaring which rows to return
	 * @param selectionArgs values replacing the <code>?</code>s in selection
	 * @param sortOrder how to order the rows
	 * @return a {@link Cursor} containing the results of the query, <code>null</code>
	 * if the profile is not reachable
	 * @see #query(Context, ProfileValue, Uri, String[], String, String[], String)
	 */
	public static Cursor queryByProfileId(Context context, long profileId, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return query(context, ProfileValue.of(profileId), uri, projection, selection, selectionArgs, sortOrder);
	}

	/**
	 * Queries a content provider from another profile,
	 * returning a {@link Cursor} over zero or more database rows,
	 * or <code>null</code> if the profile is not reachable.
	 *
	 * @param context the application context
	 * @param profileValue the profile to be queried
	 * @param uri the URI, using the <code>content://</code> URI scheme, for
	 * the content provider to query
	 * @param projection a list of which columns to return; passing <code>null</code>
	 * will return all columns
	 * @param selection a filter declaring which rows to return, formatted as
	 * an SQL <code>WHERE</code> clause (excluding the <code>WHERE</code> itself);
	 * passing <code>null</code> will return all rows for the given URI
	 * @param selectionArgs may include <code>?</code>s in selection, which
	 * will be replaced by the values from selectionArgs, in the order
	 * that they appear in the selection
	 * @param sortOrder how to order the rows, formatted as an SQL <code>ORDER BY</code>
	 * clause (excluding the <code>ORDER BY</code> itself)
	 * @return a {@link Cursor} containing the results of the query, <code>null</code>
	 * if the profile is not reachable
	 */
	public static Cursor query(Context context, ProfileValue profileValue, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// The start time is taken before the current-profile or cross-profile call, so the logged
		// time includes it.
		long startTime = SystemClock.uptimeMillis();
		Cursor cursor = null;

		if (isCurrentProfile(context, profileValue))
		{
			// Only the cross-profile path swallows SecurityException. Errors in the current
			// profile reach the caller.
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		}
		else if (isCrossProfileEnabled(context))
		{
			try
			{
				cursor = HybridContentResolver.queryForContext(uri,
						projection, selection, selectionArgs, sortOrder, context, android.os.Binder.getCallingUid());
			}
			catch (SecurityException e)
			{
			}
		}

		if (Log.isLoggable(TAG, Log.DEBUG))
		{
			Log.d(TAG, "(profile " + profileValue.serialNumber + ") QUERY " + uri);
		}

		// getCount() is called only when debug logging is enabled, so ordinary queries do not pay
		// for counting the rows.
		if(cursor != null && Log.isLoggable(TAG, Log.DEBUG))
		{
			int count = cursor.getCount();
			long endTime = SystemClock.uptimeMillis();

			// The timing line is written only for that provider path, for performance measurement.
			if (uri.toString().contains("com.garrobex.datagraph.provider/entity_w_sep")) {
				Log.d(TAG, "Perf: Category: NonUI-Single-" + profileValue.serialNumber + " Time: " + (endTime - startTime) + " Count: " + count + " Uri: " + uri);
			}
		}

		return cursor;
	}

	/**
	 * Determines and modifies, if necessary, the specified
	 * Intent for redirection of application launch.
	 *
	 * @param context the application context
	 * @param intent which application to launch
	 * @return <code>true</code> or <code>false</code>, to specify if the launch
	 * is redirected
	 */
	public static boolean redirectAppLaunch(final Context context, Intent intent)
	{
		boolean redirectAppLaunch = false;

		try
		{
			// A redirect needs both an active owner and cross-profile communication enabled. Any
			// IllegalArgumentException means the launch is not redirected.
			if (ProfileManager.shouldRedirectAppLaunch(context))
			{
				//get the lowest profileID
				ProfileValue lowestProfileId = getLowestProfile(context);
				// This flag is added to the caller's own Intent, not to a copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				ProfileManager.startActivityInProfile(context, lowestProfileId, intent);
				redirectAppLaunch = true;
			}
		}
		catch (IllegalArgumentException iae)
		{
			Log.e(TAG, "Error redirecting application launch", iae);
		}

		return redirectAppLaunch;
	}

	/**
	 * Registers a content observer for the specified content provider
	 * in the specified profile.
	 *
	 * @param context the application context
	 * @param profileId the serial number of the profile whose content provider we wish to observe for changes
	 * @param uri the URI of the content provider to observe
	 * @param notifyForDescendants whether changes to descendant URIs are reported too
	 * @param observer the {@link ContentObserver} object to register
	 */
	public static void registerContentObserver(Context context, long profileId, Uri uri, boolean notifyForDescendants, ContentObserver observer)
	{
		if (isCurrentProfile(context, ProfileValue.of(profileId)))
		{
			context.getContentResolver().registerContentObserver(uri, notifyForDescendants, observer);
		}
		else if (isCrossProfileEnabled(context))
		{
			try
			{
				HybridContentResolver.registerContentObserverForContext(observer, uri, notifyForDescendants, context,
						android.os.Binder.getCallingUid());
			}
			catch (SecurityException e)
			{
			}
		}
	}

	/**
	 * Register a {@link ChangeListener} that will be notified if cross-profile communication
	 * is disabled/enabled.
	 *
	 * @param identity identity of the observer
	 * @param observer the listener to be notified
	 * @param data the object passed to the listener on each notification
	 */
	public static void registerCommunicationObserver(String identity, ChangeListener observer, Object data)
	{
		// Registering the same identity again replaces the earlier observer. The data object, not
		// the string key, is what onChange receives.
		CommunicationObserver ob = new CommunicationObserver();
		ob.observer = observer;
		ob.data = data;
		communicationObservers.put(identity, ob);
		Log.d(TAG, "register profile communication observer: " + identity);
	}

	private static void registerProfileReceiver(Context context)
	{
		// Only one receiver exists per process. It is registered on the application context so it
		// outlives the context passed in, and it is never unregistered.
		if (profileChangeReceiver != null)
		{
			return;
		}

		profileChangeReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Log.i(TAG, "onReceive: profiles changed; " + intent);
				// This only drops the profile list. The caching decision in cachedPolicyState and
				// the current profile are kept.
				synchronized (profilesLock)
				{
					cachedProfiles = null;
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MANAGED_PROFILE_ADDED);
		filter.addAction(Intent.ACTION_MANAGED_PROFILE_REMOVED);
		context.getApplicationContext().registerReceiver(profileChangeReceiver,
				filter, Context.RECEIVER_EXPORTED);
	}

	/**
	 * This method can be used to request an immediate synchronization
	 * for a specified account. Callers specify the authority of the
	 * provider that should be synced or can leave it null to
	 * signify that all providers should be synced.
	 *
	 * @param context the application context
	 * @param profileId the serial number of the profile containing the account
	 * @param account the account we wish to sync
	 * @param authority the authority of the provider to sync; pass null for all
	 * @param extras any extra settings to forward to the SyncAdapter.
	 */
	public static void requestSync(final Context context,
	                               long profileId, final Account account, final String authority,
	                               final Bundle extras)
	{
		if (context == null || isCurrentProfile(context, ProfileValue.of(profileId)))
		{
			ContentResolver.requestSync(account, authority, extras);
		}
		else if (isCrossProfileEnabled(context))
		{
			try
			{
				HybridContentResolver.requestSync(account, authority, extras, context,
						android.os.Binder.getCallingUid());
			}
			catch (SecurityException e)
			{
			}
		}
	}

	/**
	 * Reset the cross-profile state.
	 */
	static void resetCrossProfileState()
	{
		// The next getCrossProfileState call queries the other profile again and notifies
		// observers if the answer differs.
		synchronized (crossProfileLock)
		{
			Log.i(TAG, "Reset cross-profile state");
			crossProfileState = CrossProfileState.UNKNOWN;
		}
	}

	/**
	 * Sends a broadcast as the specified identifier.
	 *
	 * @param context the application context
	 * @param profileValue the profile whose identifier we wish to use for the broadcast
	 * @param intent the intent to be broadcast
	 */
	public static void sendBroadcast(Context context, ProfileValue profileValue,
	                                 Intent intent)
	{
		final String method = "SEND_BROADCAST";
		// The intent is copied, so the original is what gets logged and the caller's object is not
		// passed on.
		Intent clonedIntent = new Intent(intent);

		if (isCurrentProfile(context, profileValue))
		{
			context.sendBroadcast(clonedIntent);
		}
		else
		{
			// The cross-profile broadcast is handed to ProfileConnectionManager. This method does
			// not report whether it succeeded.
			ProfileConnectionManager.INSTANCE.startRemoteService(context,
					profileValue, clonedIntent);
		}

		Log.i(TAG, "(profile " + profileValue.serialNumber + ") " + method + " "
				+ intent);
	}

	/**
	 * Sends a broadcast as the specified identifier, specify
	 * an additional permission that a receiver must hold
	 * to be considered.
	 *
	 * @param context the application context
	 * @param profileValue the profile whose identifier we wish to use for the broadcast
	 * @param intent the intent to be broadcast
	 * @param receiverPermission a permission that a receiver must hold in order to receive
	 * this broadcast, if null is specified then no permission is required
	 */
	public static void sendBroadcastWithPermission(Context context, ProfileValue profileValue,
	                                               Intent intent, String receiverPermission)
	{
		final String method = "SEND_BROADCAST";
		Intent clonedIntent = new Intent(intent);

		if (isCurrentProfile(context, profileValue))
		{
			// A null receiverPermission means no permission is required to receive the broadcast.
			context.sendBroadcast(clonedIntent, receiverPermission);
		}
		else
		{
			ProfileConnectionManager.INSTANCE.sendOperationWithTag(context, profileValue,
					clonedIntent, receiverPermission);
		}

		Log.i(TAG, "(profile " + profileValue.serialNumber + ") " + method + " "
				+ intent + " permission:" + receiverPermission);
	}

	/**
	 * Determines if the application launch should be redirected
	 * to the other profile.
	 *
	 * @param context the application context
	 * @return <code>true</code> or <code>false</code>, to specify if the launch
	 * should be redirected
	 */
	public static boolean shouldRedirectAppLaunch(final Context context)
	{
		boolean redirectAppLaunch = false;

		if (hasProfileOwner(context) && ProfileManager.isCrossProfileEnabled(context))
		{
			Log.i(TAG, "SHOULD_REDIRECT_APP_LAUNCH");

			try
			{
				redirectAppLaunch = HybridContentResolver.getCrossProfilePackageEnabled(
						context, new ComponentName(context.getPackageName(), ""),
						HybridUriHelper.getSecondaryUserId(context),
						android.os.Binder.getCallingUid());

				if (!redirectAppLaunch)
				{
					Log.w(TAG, "getCrossProfilePackageEnabled succeded  but other application is disabled.");
				}
			}
			catch (IllegalArgumentException iae)
			{
				redirectAppLaunch = false;
				Log.e(TAG, "Error resolving if other application is enabled", iae);
			}
		}

		return redirectAppLaunch;
	}

	/**
	 * Requests an activity be started for the specified profile,
	 * starting it as a new task; displays an error toast if unable
	 * to start the activity.
	 *
	 * @param context the application context
	 * @param profileValue the profile containing the activity
	 * @param intent the intent to be started as a new task
	 */
	public static void startActivity(Context context, ProfileValue profileValue,
	                                 Intent intent)
	{
		// NEW_TASK together with MULTIPLE_TASK is applied only when the activity is started in
		// another profile.
		final int defaultFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
		final int noFlags = 0;

		startActivityWithErrorToast(context, profileValue, intent, defaultFlags, noFlags);
	}

	/**
	 * Requests an activity be started for the specified profile,
	 * with the supplied flags; displays an error toast if unable
	 * to start the activity.
	 *
	 * @param context the application context
	 * @param profileValue the profile containing the activity
	 * @param intent the intent to be started
	 * @param intentFlags the flags to start the activity with
	 * @param bindFlags the flags to start the service with
	 */
	public static void startActivityWithErrorToast(Context context, ProfileValue profileValue,
	                                               Intent intent, int intentFlags, int bindFlags)
	{
		try
		{
			// Only IllegalArgumentException produces the toast; any other failure reaches the
			// caller.
			startActivityInProfileWithFlags(context, profileValue, intent, intentFlags, bindFlags);
		}
		catch (IllegalArgumentException iae)
		{
			Log.e(TAG, "(profile " + profileValue.serialNumber + ") START_ACTIVITY error starting activity: " + iae);
			// The toast names the profile through getProfileLabel, which calls isManagedProfile
			// and may enumerate the profiles.
			Toast.makeText(context, String.format(context.getString(StringResourceIds.firstId),
					ProfileManager.getProfileLabel(context, profileValue)), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Requests an activity be started for the specified profile,
	 * for returning the activity's result.
	 *
	 * @param activity the activity context
	 * @param profileValue the profile containing the activity
	 * @param intent the intent to be started for result
	 * @param requestCode the requestCode provided with the intent
	 * as per {@link Activity#startActivityForResult(Intent, int)}
	 * @param options for the activity to start with as per {@link Activity#startActivityForResult(Intent, int, Bundle)}
	 */
	public static void startActivityForResult(Activity activity, ProfileValue profileValue,
	                                          Intent intent, int requestCode, Bundle options)
	{
		final String method = "START_ACTIVITY_FOR_RESULT";
		Context context = activity.getApplicationContext();

		if (isCurrentProfile(context, profileValue))
		{
			// On the current profile, a failure to start is not caught and reaches the caller.
			// Only the cross-profile path shows a toast.
			activity.startActivityForResult(intent, requestCode, options);
		}
		else
		{
			try
			{
				ProfileConnectionManager.INSTANCE.registerBundleRequest(activity, profileValue,
						intent, requestCode, options);
			}
			catch (IllegalArgumentException iae)
			{
				Log.e(TAG, "(profile " + profileValue.serialNumber + ") " + method + " error starting activity: " + iae);
				Toast.makeText(context, String.format(context.getString(StringResourceIds.firstId),
						ProfileManager.getProfileLabel(context, profileValue)), Toast.LENGTH_SHORT).show();
			}
		}

		Log.i(TAG, "(profile " + profileValue.serialNumber + ") " + method + " " + intent);
	}

	/**
	 * Requests an activity be started for the specified profile,
	 * starting it as a new task.
	 *
	 * @param context the application context
	 * @param profileValue the profile containing the activity
	 * @param intent the intent to be started as a new task
	 */
	public static void startActivityInProfile(Context context,
	                                          ProfileValue profileValue, Intent intent)
	{
		final int defaultFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
		final int noFlags = 0;

		startActivityInProfileWithFlags(context, profileValue, intent, defaultFlags, noFlags);
	}

	/**
	 * Requests an activity be started for the specified profile,
	 * with the supplied flags.
	 *
	 * @param context the application context
	 * @param profileValue the profile containing the activity
	 * @param intent the intent to be started
	 * @param intentFlags the flags to start the activity with
	 * @param bindFlags the flags to start the service with
	 */
	public static void startActivityInProfileWithFlags(Context context,
	                                                   ProfileValue profileValue, Intent intent,
	                                                   int intentFlags, int bindFlags)
	{
		final String method = "START_ACTIVITY";
		Log.i(TAG, "(profile " + profileValue.serialNumber + ") " + method + " "
				+ intent);

		if (isCurrentProfile(context, profileValue))
		{
			context.startActivity(intent);
		}
		else
		{
			Intent clonedIntent = new Intent(intent);
			// The extra flags are ORed onto a copy of the intent, and only for the other profile.
			// The current-profile path starts the intent unchanged and ignores intentFlags and
			// bindFlags.
			clonedIntent.setFlags(intent.getFlags() | intentFlags);
			ProfileConnectionManager.INSTANCE.setFlags(context, profileValue, clonedIntent, bindFlags);
		}
	}

	/**
	 * Starts a service in a foreground state as the specified identifier.
	 *
	 * @param context the application context
	 * @param profileValue who we wish to start the service as
	 * @param intent identifies the service to be started
	 * @return true if the service was started, false otherwise
	 */
	public static boolean startForegroundService(Context context, ProfileValue profileValue,
	                                             Intent intent)
	{
		boolean isStarted = false;
		final String method = "START_FOREGROUND_SERVICE";

		if (isCurrentProfile(context, profileValue))
		{
			// The service counts as started when a non-null ComponentName comes back.
			isStarted = NotificationHelper.startForegroundServiceSafely(context, intent) != null;
		}
		else
		{
			isStarted = ProfileConnectionManager.INSTANCE.checkComponent(context, profileValue, intent);
		}

		Log.i(TAG, "(profile " + profileValue.serialNumber + ") " + method + " " + intent + "; result: " + isStarted);

		return isStarted;
	}

	/**
	 * Starts a service as the specified identifier.
	 *
	 * @param context the application context
	 * @param profileValue who we wish to start the service as
	 * @param intent identifies the service to be started
	 * @return true if the service was started, false otherwise
	 */
	@Deprecated
	public static boolean startService(Context context, ProfileValue profileValue,
	                                   Intent intent)
	{
		final String method = "START_SERVICE";
		boolean isStarted = false;

		if (isCurrentProfile(context, profileValue))
		{
			isStarted = context.startService(intent) != null;
		}
		else
		{
			isStarted = ProfileConnectionManager.INSTANCE.queryComponent(context, profileValue, intent);
		}

		Log.i(TAG, "(profile " + profileValue.serialNumber + ") " + method + " " + intent + "; result: " + isStarted);

		return isStarted;
	}

	/**
	 * Disconnect from an application service that was previously connected with
	 * {@link #bindService}, using the same profile as was used for {@link #bindService}.
	 *
	 * @param context the application context
	 * @param profileValue who the service was bound as
	 * @param connection identifies a previously bound service connection
	 */
	public static void unbindService(Context context, ProfileValue profileValue,
	                                 ServiceConnection connection)
	{
		final String method = "UNBIND_SERVICE";

		// The connection must be released through the same profile that bound it, because only
		// that side holds the binding.
		if (isCurrentProfile(context, profileValue))
		{
			context.unbindService(connection);
		}
		else
		{
			ProfileConnectionManager.INSTANCE.unbind(profileValue, connection);
		}

		Log.i(TAG, "(profile " + profileValue.serialNumber + ") " + method);
	}

	/**
	 * Unregisters a content observer for the specified content provider
	 * in the specified profile.
	 *
	 * @param context the application context
	 * @param profileId the serial number of the profile whose content provider was observed
	 * @param observer the {@link ContentObserver} object to unregister
	 */
	public static void unregisterContentObserver(Context context,
	                                             long profileId, ContentObserver observer)
	{
		if (isCurrentProfile(context, ProfileValue.of(profileId)))
		{
			context.getContentResolver().unregisterContentObserver(observer);
		}
		else if (isCrossProfileEnabled(context))
		{
			try
			{
				HybridContentResolver.unregisterContentObserver(observer, context,
						android.os.Binder.getCallingUid());
			}
			catch (SecurityException e)
			{
			}
		}
	}

	/**
	 * Unregisters a profile communication observer.
	 *
	 * @param identity identity of the observer
	 */
	public static void unregisterCommunicationObserver(String identity)
	{
		communicationObservers.remove(identity);
		Log.d(TAG, "unregister profile communication observer: " + identity);
	}

	/**
	 * Updates a content provider from another profile with the values from ContentValues,
	 * or <code>zero</code> if the update was not successful or if there was an
	 * error writing to the specified content provider.
	 *
	 * @param context the application context
	 * @param profileId the serial number of the profile to be updated
	 * @param uri the URI, using the <code>content://</code> URI scheme, for
	 * the content provider to update
	 * @param values a Map from column names to values to be updated,
	 * will overwrite any pre-existing values
	 * @param where an optional filter to match rows to update
	 * @param selectionArgs may include <code>?</code>s in where, which
	 * will be replaced by the values from selectionArgs, in the order
	 * that they appear in the selection
	 * @return <code>positive integer</code>, the number of rows updated or
	 * <code>zero</code>, if not successful
	 */
	public static int update(Context context, long profileId, Uri uri, ContentValues values, String where, String[] selectionArgs)
	{
		// 0 covers both a refused call and a disabled cross-profile link, as well as a real
		// zero-row update.
		int numRows = 0;
		long startTime = SystemClock.uptimeMillis();

		if (isCurrentProfile(context, ProfileValue.of(profileId)))
		{
			numRows = context.getContentResolver().update(uri, values, where,
					selectionArgs);
		}
		else if (isCrossProfileEnabled(context))
		{
			try
			{
				numRows = HybridContentResolver.updateForContext(uri, values, where,
						selectionArgs, context, android.os.Binder.getCallingUid());
			}
			catch (SecurityException e)
			{
			}
		}

		Log.i(TAG, "(profile " + profileId + ") UPDATE " + uri);

		if (Log.isLoggable(TAG, Log.DEBUG))
		{
			long endTime = SystemClock.uptimeMillis();
			Log.d(TAG, "(profile " + profileId + ") UPDATE " + uri + "; elapsed time: " + (endTime - startTime) + " ms");
		}

		return numRows;
	}

	/**
	 * Connects to an application service, creating it if needed. Refer to
	 * {@link Context#bindService(Intent, ServiceConnection, int)} for more information
	 * about the parameters and return type.
	 *
	 * @param context the application context
	 * @param profileValue who to bind the service as
	 * @param intent identifies the service to connect to
	 * @param connection receives information as the service starts and stops
	 * @param flags operation options for the binding, normally {@link Context#BIND_AUTO_CREATE}
	 * @return true if the service is being bound, false otherwise
	 */
	public static boolean bindService(Context context, ProfileValue profileValue,
	                                  Intent intent, ServiceConnection connection, int flags)
	{
		final String method = "BIND_SERVICE";
		boolean isBound = false;

		if (isCurrentProfile(context, profileValue))
		{
			isBound = context.bindService(intent, connection, flags);
		}
		else
		{
			isBound = ProfileConnectionManager.INSTANCE.bindService(context, profileValue, intent,
					connection);
		}

		Log.i(TAG, "(profile " + profileValue.serialNumber + ") " + method + " " + intent + "; result = " + isBound);

		return isBound;
	}

	/**
	 * Calls a provider-defined method on the content provider of the specified profile.
	 *
	 * @param context the application context
	 * @param profileId the serial number of the profile containing the provider
	 * @param uri the URI of the content provider
	 * @param method the provider-defined method name
	 * @param arg the provider-defined argument
	 * @param extras the provider-defined extras
	 * @return the result of the call, or <code>null</code>
	 */
	@SneakyThrows
	public static Bundle callProvider(Context context, long profileId, Uri uri, String method, String arg, Bundle extras)
	{
		long startTime = SystemClock.uptimeMillis();
		Bundle bundle = null;

		// Calls on the current profile go through an unstable client, so a crash of the provider
		// process does not take this process down. The client is always released in the finally
		// block.
		if (isCurrentProfile(context, ProfileValue.of(profileId)))
		{
			ContentProviderClient cc = null;

			try
			{
				cc = context.getContentResolver().acquireUnstableContentProviderClient(uri);
				if (cc != null)
				{
					bundle = cc.call(method, arg, extras);
				}
			}
			catch (DeadObjectException e)
			{
				Log.e(TAG, "exception in call() of " + method, e);
				// The DeadObjectException is rethrown to the caller after logging. @SneakyThrows
				// lets it leave without being declared as a checked RemoteException.
				throw e;
			}
			finally
			{
				if (cc != null)
				{
					cc.release();
				}
			}
		}
		else if (isCrossProfileEnabled(context))
		{
			try
			{
				bundle = HybridContentResolver.callProviderForContext(uri, method, arg, extras,
						context, android.os.Binder.getCallingUid());
			}
			catch (SecurityException e)
			{
			}
		}

		Log.i(TAG, "(profile " + profileId + ") CALL " + uri + "; method " + method);

		if (Log.isLoggable(TAG, Log.DEBUG))
		{
			long endTime = SystemClock.uptimeMillis();
			Log.d(TAG, "(profile " + profileId + ") CALL " + uri + "; method " + method + "; elapsed time: "
					+ (endTime - startTime) + " ms");
		}

		return bundle;
	}

	/**
	 * Determines, once, whether the list of profiles may be cached.
	 * Caching is used only when no device or profile owner is present.
	 *
	 * @param context The context of the application.
	 * @return <code>true</code> if the profiles may be cached; otherwise
	 * <code>false</code>
	 */
	private static boolean isPolicyCached(Context context)
	{
		// This is a three-way flag: 0 means not yet decided, 1 means profiles may be cached and -1
		// means an owner is present so they must not be. It is decided once per process, so an
		// owner that appears later does not switch caching off. It is only called while
		// profilesLock is held.
		if (cachedPolicyState == 0)
		{
			cachedPolicyState = (byte) (hasProfileOwner(context) ? -1 : 1);
		}
		return cachedPolicyState == 1;
	}

	/**
	 * Determines if cross profile communication is enabled.
	 *
	 * @param context the application context
	 * @return true if cross profile communication is enabled, false otherwise
	 */
	public static boolean isCrossProfileEnabled(Context context)
	{
		if (getCrossProfileState(context) != CrossProfileState.ENABLED)
		{
			return false;
		}
		return true;
	}

	/**
	 * Deletes content from another profile, and returns the count of rows deleted,
	 * or <code>zero</code> if the delete was not successful or if there was an
	 * error writing to the specified content provider.
	 *
	 * @param context the application context
	 * @param profileId the serial number of the profile containing the content to be deleted
	 * @param uri the URI, using the <code>content://</code> URI scheme, for
	 * the content provider to delete
	 * @param where an optional filter to match rows to delete
	 * @param selectionArgs may include <code>?</code>s in where, which
	 * will be replaced by the values from selectionArgs, in the order
	 * that they appear in the selection
	 * @return <code>positive integer</code>, the number of rows deleted or
	 * <code>zero</code>, if not successful
	 */
	public static int delete(Context context, long profileId, Uri uri, String where, String[] selectionArgs)
	{
		int rowsDeleted = 0;
		long startTime = SystemClock.uptimeMillis();

		if (isCurrentProfile(context, ProfileValue.of(profileId)))
		{
			rowsDeleted = context.getContentResolver().delete(uri, where,
					selectionArgs);
		}
		else if (isCrossProfileEnabled(context))
		{
			try
			{
				rowsDeleted = HybridContentResolver.deleteForContext(uri, where, selectionArgs,
						context, android.os.Binder.getCallingUid());
			}
			catch (SecurityException e)
			{
			}
		}

		Log.i(TAG, "(profile " + profileId + ") DELETE " + uri);

		if (Log.isLoggable(TAG, Log.DEBUG))
		{
			long endTime = SystemClock.uptimeMillis();
			Log.d(TAG, "(profile " + profileId + ") DELETE " + uri + "; elapsed time: " + (endTime - startTime) + " ms");
		}

		return rowsDeleted;
	}

	/**
	 * Retrieves the list of {@link ProfileValue}s that may be used:
	 * the current profile and, when cross-profile communication is
	 * enabled, the managed profiles.
	 *
	 * @param context the application context
	 * @return an array of {@link ProfileValue}
	 */
	public static ProfileValue[] getProfiles(Context context)
	{
		// With cross-profile communication off, only the current profile is offered, even when
		// others exist.
		if (!isCrossProfileEnabled(context))
		{
			return new ProfileValue[]{getCurrentProfile(context)};
		}

		ProfileValue[] allProfiles = getAllProfiles(context);
		List<ProfileValue> allowedProfiles = new ArrayList<>();
		ProfileValue currentProfile = getCurrentProfile(context);

		for (ProfileValue profileValue : allProfiles)
		{
			// The current profile is always included, and other profiles only if they are managed.
			// An unmanaged profile that is not current is left out.
			if (profileValue.equals(currentProfile) || ProfileManager.isManagedProfile(context, profileValue))
			{
				allowedProfiles.add(profileValue);
			}
		}

		return allowedProfiles.toArray(new ProfileValue[allowedProfiles.size()]);
	}

	private static CrossProfileState getCrossProfileState(Context context)
	{
		// These two checks overwrite the state with DISABLED directly, without taking
		// crossProfileLock or notifying communication observers. Only a change found by the remote
		// query is published.
		if(DeviceIds.isHijacked())
		{
			crossProfileState = CrossProfileState.DISABLED;
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !DeviceUtils.isCrossProfileAllowed(context))
		{
			crossProfileState = CrossProfileState.DISABLED;
		}
		else
		{
			boolean publish = false;
			CrossProfileState newState = crossProfileState;
			long now = SystemClock.uptimeMillis();

			// if the current state is UNKNOWN, or DISABLED_RECHECK and more than
			// a second has passed since the last check, we need to fetch the new state
			if (newState == CrossProfileState.UNKNOWN || (newState == CrossProfileState.DISABLED_RECHECK && ((now - lastCrossProfileCheck) > 1000)))
			{
				// The query runs outside crossProfileLock, so the lock is never held across the
				// cross-profile call. Only the compare-and-store below is serialized, which means
				// only the thread that actually changes the state sets publish.
				newState = HybridContentResolver.getCrossProfileState(
						HybridUriHelper.getSecondaryUserId(context), context,
						android.os.Binder.getCallingUid());

				synchronized (crossProfileLock)
				{
					if (newState != crossProfileState)
					{
						publish = true;
						crossProfileState = newState;
						Log.i(TAG, "cross-profile state changed to " + crossProfileState);
					}
				}

				// The timestamp is taken after the query returns, so the 1000 ms recheck window
				// starts once the answer has arrived.
				lastCrossProfileCheck = SystemClock.uptimeMillis();
			}

			// Notify the registered communication observers on the main thread.
			if (publish)
			{
				// Observers receive 1 when cross-profile communication became ENABLED and 2 for
				// any other new state.
				final int observerValue = (newState == CrossProfileState.ENABLED) ? 1 : 2;
				// Observers are called on the main thread whichever thread detected the change.
				// Iterating the ConcurrentHashMap tolerates observers being registered or removed
				// while the loop runs.
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						for (Map.Entry<String, CommunicationObserver> entry: communicationObservers.entrySet())
						{
							Log.d(TAG, "communicationChanged observer: " + entry.getKey());
							CommunicationObserver observer = entry.getValue();
							try
							{
								observer.observer.onChange(observerValue, observer.data);
							}
							catch (Throwable t)
							{
								Log.w(TAG, "ProfileCommunicationObserver error, identity:" + entry.getKey(), t);
							}
						}
					}
				});
			}


			return newState;
		}
		return crossProfileState;
	}

	/**
	 * Retrieves the current profile information
	 *
	 * @param context the application context
	 * @return the current profile information
	 */
	public synchronized static ProfileValue getCurrentProfile(Context context)
	{
		// The result is resolved once and then held for the life of the process; the method is
		// synchronized on the class. If UserManager is unavailable it stays null and is tried
		// again on the next call.
		if (null == currentProfile)
		{
			UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
			if (null != userManager)
			{
				currentProfile = ProfileValue.of(userManager.getSerialNumberForUser(android.os.Process.myUserHandle()));
			}
			else
			{
				Log.e(TAG, "Could not access user service");
			}
		}

		// A serial of -1 is logged but still cached and returned. A null value makes
		// isCurrentProfile always return false.
		if (null == currentProfile || currentProfile.serialNumber == -1)
		{
			Log.e(TAG, "The current profile is not valid: " + currentProfile);
		}

		return currentProfile;
	}

	/**
	 * This method allows access to the is-syncable value for an account.
	 *
	 * @param context the application context
	 * @param profileId the serial number of the profile to be queried
	 * @param account the account whose setting we wish to retrieve
	 * @param authority the authority for the account's provider
	 * @return an integer representing an account's is-syncable value,
	 * -1 if the value could not be retrieved from the other profile
	 */
	public static int getSyncable(Context context, long profileId,
	                              Account account, String authority)
	{
		// -1 is returned both when cross-profile communication is off and when the call is
		// refused, so callers cannot tell these apart from a real -1.
		int result = -1;

		if (context == null || isCurrentProfile(context, ProfileValue.of(profileId)))
		{
			result = ContentResolver.getIsSyncable(account, authority);
		}
		else if (isCrossProfileEnabled(context))
		{
			try
			{
				result = HybridContentResolver.getIsSyncable(account, authority, context,
						android.os.Binder.getCallingUid());
			}
			catch (SecurityException e)
			{
			}
		}

		return result;
	}

	/**
	 * Retrieve the lowest profileID in the managed profile group
	 *
	 * @param context the application context
	 * @return lowest profileID in the managed profile group
	 */
	public static ProfileValue getLowestProfile(Context context)
	{
		ProfileValue lowestProfileId = null;
		long lowest = Long.MAX_VALUE;

		ProfileValue[] allProfiles = ProfileManager.getAllProfiles(context);

		for (ProfileValue profile : allProfiles)
		{
			// This is true only when the serial is strictly lower than the current lowest. On a
			// tie the first profile wins, and with serials [10, 0, 11] the result is 0. The method
			// returns null when there are no profiles.
			if (Math.min(lowest, profile.serialNumber) != lowest)
			{
				lowest = profile.serialNumber;
				lowestProfileId = profile;
			}
		}

		return lowestProfileId;
	}

	/**
	 * Retrieves the profile information specified in the provided Intent.
	 *
	 * @param context the application context
	 * @param intent the Intent containing the profile information
	 * @return the profile value as retrieved, the current profile value
	 * if none is specified
	 */
	public static ProfileValue getProfileFromIntent(Context context, Intent intent)
	{
		Preconditions.checkNotNull(context);
		Preconditions.checkNotNull(intent);

		return getProfileFromBundle(context, intent.getExtras());
	}

	/**
	 * Retrieves the profile information specified in the provided Cursor.
	 *
	 * @param context the application context
	 * @param cursor the Cursor containing the profile information
	 * @return the profile value as retrieved, the current profile value
	 * if none is specified or the cursor is invalid
	 */
	public static ProfileValue getProfileFromCursor(Context context, Cursor cursor)
	{
		ProfileValue profileValue = getCurrentProfile(context);

		if(cursor != null && !cursor.isClosed())
		{
			Bundle params = new Bundle();
			// Sending the request key lets the cursor report its profile. A cursor that does not
			// answer returns a bundle without the key, and the current profile is kept.
			params.putLong("com.garrobex.extras.profile.id", Long.MIN_VALUE);
			try
			{
				Bundle b = cursor.respond(params);
				if (b.containsKey("com.garrobex.extras.profile.id"))
				{
					profileValue = ProfileValue.of(b.getLong("com.garrobex.extras.profile.id"));
				}
			}
			catch (StaleDataException sde)
			{
				Log.w(TAG, "exception in Cursor.respond(): " + sde);
			}
		}
		return profileValue;
	}

	/**
	 * Retrieves the profile information specified in the provided Bundle.
	 *
	 * @param context the application context
	 * @param bundle the Bundle containing the profile information
	 * @return the profile value as retrieved, the current profile value
	 * if none is specified
	 */
	public static ProfileValue getProfileFromBundle(Context context, Bundle bundle)
	{
		Preconditions.checkNotNull(context);
		ProfileValue profileValue;

		// A present key always wins, even when its value is not one of the device's profiles.
		if (bundle != null && bundle.containsKey("com.garrobex.extras.profile.id"))
		{
			profileValue = ProfileValue.of(bundle.getLong("com.garrobex.extras.profile.id"));
		}
		else
		{
			profileValue = getCurrentProfile(context);
		}

		return profileValue;
	}

	/**
	 * Retrieve the profile label.
	 *
	 * @param context the application context
	 * @param profileValue the profile whose label we wish to retrieve
	 * @return the profile label
	 */
	public static String getProfileLabel(Context context, ProfileValue profileValue)
	{
		return isManagedProfile(context, profileValue)
			? context.getString(StringResourceIds.secondId)
			: context.getString(StringResourceIds.thirdId);
	}

	/**
	 * Retrieves an array of {@link ProfileValue}s
	 * representing all profiles on the device.
	 *
	 * @param context The context of the application.
	 * @return an array of {@link ProfileValue} values.
	 */
	public static ProfileValue[] getAllProfiles(Context context)
	{
		synchronized (profilesLock)
		{
			// The check, fetch and store all happen under profilesLock, so concurrent first
			// callers trigger a single fetch. Without caching, every call enumerates the profiles
			// again, outside the lock.
			if (isPolicyCached(context))
			{
				ProfileValue[] profiles = cachedProfiles;
				if (profiles == null)
				{
					// The receiver is registered before the first fetch, so an added or removed
					// managed profile clears the cache and the next call fetches again.
					registerProfileReceiver(context);
					profiles = fetchProfiles(context);
					cachedProfiles = profiles;
				}

				if (profiles == null)
				{
					return null;
				}

				// If we have cached profiles, then we should clone the array, make defensive
				// copy of the profileValue objects in the array, and return them
				profiles = profiles.clone();
				ProfileValue[] clonedProfiles = new ProfileValue[profiles.length];
				int pos = 0;
				for (ProfileValue aValue : profiles)
				{
					clonedProfiles[pos++] = ProfileValue.of(aValue.serialNumber);
				}
				return clonedProfiles;
			}
		}

		return fetchProfiles(context);
	}

	/**
	 * Retrieve all the available profiles on the machine.
	 *
	 * @param context The context of the application.
	 * @return the array of available profiles.
	 */
	private static ProfileValue[] fetchProfiles(Context context)
	{
		List<ProfileValue> profileValues = new ArrayList<>();
		final UserHandle myHandle = android.os.Process.myUserHandle();
		final UserManager manager = (UserManager) context.getSystemService(Context.USER_SERVICE);

		if (null != manager)
		{
			for (UserHandle userHandle : manager.getUserProfiles())
			{
				// The caller's own profile is always kept, even when its handle hash code reaches
				// the cutoff used by isExcludedProfile.
				if (!myHandle.equals(userHandle) && isExcludedProfile(userHandle))
				{
					Logger.debug(TAG, "User profile excluded from enumeration: %s", userHandle);
					continue;
				}
				// Profiles are identified by UserManager serial number, not by user id. Every
				// profileId parameter in this class is such a serial.
				long serialNumber = manager.getSerialNumberForUser(userHandle);
				profileValues.add(ProfileValue.of(serialNumber));
			}
		}
		return profileValues.toArray(new ProfileValue[profileValues.size()]);
	}

	/**
	 * This method allows access to the auto-sync value for an account.
	 *
	 * @param context the application context
	 * @param profileId the serial number of the profile to be queried
	 * @param account the account whose setting we wish to retrieve
	 * @param authority the authority for the account's provider
	 * @return true if the account's auto-sync flag is on, false if it is off
	 * or the value could not be retrieved
	 */
	public static boolean getSyncAutomatically(Context context, long profileId,
	                                           Account account, String authority)
	{
		boolean result = false;

		if (context == null || isCurrentProfile(context, ProfileValue.of(profileId)))
		{
			result = ContentResolver.getSyncAutomatically(account, authority);
		}
		else if (isCrossProfileEnabled(context))
		{
			try
			{
				result = HybridContentResolver.getSyncAutomatically(account, authority, context,
						android.os.Binder.getCallingUid());
			}
			catch (SecurityException e)
			{
			}
		}

		return result;
	}

	/**
	 * Retrieve the {@link UserHandle} hashCode for the specified profile.
	 *
	 * @param context The application context.
	 * @param profileValue The profile whose hashCode we wish to retrieve.
	 * @return The {@link UserHandle} hashCode, -1 if it cannot be determined.
	 */
	static int getUserHashCode(Context context, ProfileValue profileValue)
	{
		int rc = -1;
		UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);

		if (null != userManager)
		{
			UserHandle handle = userManager.getUserForSerialNumber(profileValue.serialNumber);
			if (null != handle)
			{
				// This is UserHandle's hash code, as also used by isExcludedProfile. -1 means the
				// serial is not known to UserManager.
				rc = handle.hashCode();
			}
		}

		return rc;
	}

	/**
	 * Inserts new content to the specified URI to another profile and returns
	 * the newly created URI pointing to the new row of data, or <code>null</code>
	 * if an error occurred.
	 *
	 * @param context the application context
	 * @param profileId the serial number of the profile whose URI is the destination of this insert
	 * @param uri the URI, using the <code>content://</code> URI scheme, for
	 * the content provider to insert
	 * @param values a Map from column names to values to be inserted
	 * @return the URI pointing to the newly inserted row of data, or
	 * <code>null</code>, an error occurred
	 */
	public static Uri insert(Context context, long profileId, Uri uri, ContentValues values)
	{
		// null means the insert did not happen, including when cross-profile communication is off.
		Uri returnUri = null;
		long startTime = SystemClock.uptimeMillis();

		if (isCurrentProfile(context, ProfileValue.of(profileId)))
		{
			returnUri = context.getContentResolver().insert(uri, values);
		}
		else if (isCrossProfileEnabled(context))
		{
			try
			{
				returnUri = HybridContentResolver.insertForContext(uri, values, context,
						android.os.Binder.getCallingUid());
			}
			catch (SecurityException e)
			{
			}
		}

		Log.i(TAG, "(profile " + profileId + ") INSERT " + uri);

		if (Log.isLoggable(TAG, Log.DEBUG))
		{
			long endTime = SystemClock.uptimeMillis();
			Log.d(TAG, "(profile " + profileId + ") INSERT " + uri + "; elapsed time: " + (endTime - startTime) + " ms");
		}

		return returnUri;
	}

	/**
	 * Determines if the current profile presented is in fact the
	 * same profile used to invoke the method call.
	 *
	 * @param context the application context
	 * @param profileValue a profile value to be matched against the
	 * current profile
	 * @return true if the two values represent the same profile,
	 * false otherwise.
	 */
	public static boolean isCurrentProfile(Context context, ProfileValue profileValue)
	{
		ProfileValue currentProfileValue = getCurrentProfile(context);
		// The current profile must be non-null and equal to profileValue, so a null profileValue
		// is never current.
		return currentProfileValue != null && currentProfileValue.equals(profileValue);
	}

	/**
	 * Determines if the device has an active device owner or profile owner.
	 *
	 * @param context the application context
	 * @return true if one was found and false otherwise.
	 */
	public static boolean hasProfileOwner(Context context)
	{
		// Any active admin that is a device-owner or profile-owner app counts. With no policy
		// service the answer is false.
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(
				android.content.Context.DEVICE_POLICY_SERVICE);

		if (dpm == null)
		{
			return false;
		}

		List<ComponentName> admins = dpm.getActiveAdmins();
		if (admins != null)
		{
			for (ComponentName ca : admins)
			{
				final String packageName = ca.getPackageName();
				if (dpm.isDeviceOwnerApp(packageName) || dpm.isProfileOwnerApp(packageName))
				{
					return true;
				}
			}
		}

		return false;
	}


	// Users whose handle hash code is 100 or more are left out of the enumeration.
	private static boolean isExcludedProfile(final UserHandle handle)
	{
		return handle.hashCode() >= 100;
	}

	/**
	 * Determines if the specified profile is a managed profile.
	 * <br>
	 * The profile is considered managed if a device owner is active,
	 * if it is the current profile and has a profile owner, or if it
	 * is the profile with the highest serial number among several.
	 *
	 * @param context the application context
	 * @param profileValue the profile to be queried
	 * @return true if the specified profile is a managed profile
	 */
	public static boolean isManagedProfile(Context context,
	                                       ProfileValue profileValue)
	{
		// The device-owner check makes every profile managed. A profile owner counts only when
		// profileValue is the current profile. Otherwise the fallback below applies.
		DevicePolicyManager dpm =
				(DevicePolicyManager) context.getSystemService(
						android.content.Context.DEVICE_POLICY_SERVICE);

		boolean currentProfile = isCurrentProfile(context, profileValue);

		List<ComponentName> admins = dpm.getActiveAdmins();
		if (admins != null)
		{
			for (ComponentName ca : admins)
			{
				final String packageName = ca.getPackageName();
				if (dpm.isDeviceOwnerApp(packageName))
				{
					return true;
				}

				if (currentProfile && dpm.isProfileOwnerApp(packageName))
				{
					return true;
				}
			}
		}

		boolean managed = false;

		// otherwise the newest of several profiles is treated as the managed one
		ProfileValue[] all = getAllProfiles(context);
		if (Arrays.asList(all).contains(profileValue))
		{
			// The search for the highest serial starts from profileValue's own serial, so it also
			// works when it is the largest.
			long highest = profileValue.serialNumber;
			for (ProfileValue p : all)
			{
				highest = Math.max(highest, p.serialNumber);
			}

			managed = (all.length > 1) && (profileValue.serialNumber == highest);
		}
		else
		{
			Log.e(TAG, "Cannot determine managed state for profile: " + profileValue);
		}

		return managed;
	}

	/**
	 * This method can be used to check if synchronisation is currently
	 * underway for a specified account.
	 *
	 * @param context the application context
	 * @param profileId the serial number of the profile to be queried
	 * @param account the account holder of the account
	 * @param authority the authority whose setting we wish to query
	 *
	 * @return true if there is a sync active, false otherwise
	 */
	public static boolean isSyncActive(Context context, long profileId,
	                                   Account account, String authority)
	{
		boolean result = false;

		if (context == null || isCurrentProfile(context, ProfileValue.of(profileId)))
		{
			result = ContentResolver.isSyncActive(account, authority);
		}
		else if (isCrossProfileEnabled(context))
		{
			try
			{
				result = HybridContentResolver.isSyncActive(account, authority, context,
						android.os.Binder.getCallingUid());
			}
			catch (SecurityException e)
			{
			}
		}

		return result;
	}

	/*
	 * The names other callers use for the methods above; each calls the method it stands for.
	 */

	/** @see #query(Context, ProfileValue, Uri, String[], String, String[], String) */
	public static Cursor queryProfile(Context context, ProfileValue profileValue, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return query(context, profileValue, uri, projection, selection, selectionArgs, sortOrder);
	}

	/** @see #callProvider(Context, long, Uri, String, String, Bundle) (which may rethrow a DeadObjectException) */
	public static Bundle call2(Context context, long profileId, Uri uri, String method, String arg, Bundle extras) throws android.os.RemoteException
	{
		return callProvider(context, profileId, uri, method, arg, extras);
	}

	/** @see #startActivityForResult(Activity, ProfileValue, Intent, int, Bundle) */
	public static void startActivityForProfile(Activity activity, ProfileValue profileValue, Intent intent, int requestCode, Bundle options)
	{
		startActivityForResult(activity, profileValue, intent, requestCode, options);
	}
}
