package com.garrobex.profile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.hybrid.client.BinderPair;
import app.hybrid.client.QuateVikProxy;
import app.hybrid.client.ProxyConnectionListener;

/**
 * Connects to services and components of a remote profile
 * 
 *
 */
public class ProfileConnectionManager implements ProxyConnectionListener {

	/**
	 * A single shared instance; the synchronized methods guard its queues and maps with the
	 * instance monitor.
	 */
	public static final ProfileConnectionManager INSTANCE = new ProfileConnectionManager();

	private ProfileConnectionManager() {

	}

	/**
	 * True only between onConnectionEstablished and onConnectionLost or teardown; while false,
	 * requests are queued.
	 */
	private boolean connected = false;

	private QuateVikProxy remoteService;
	/**
	 * Requests made while disconnected wait here. onConnectionEstablished replays each queue and
	 * then clears it.
	 */
	private List<ConnectionRecord> pendingBindings = new ArrayList<ConnectionRecord>();

	private List<ProfileRequest> pendingFlagUpdates = new ArrayList<ProfileRequest>();
	private List<ProfileRequest> pendingMonitors = new ArrayList<ProfileRequest>();
	private List<ProfileRequest> pendingPermissionChecks = new ArrayList<ProfileRequest>();
	private List<ProfileRequest> pendingComponentQueries = new ArrayList<ProfileRequest>();
	private List<ProfileRequest> pendingComponentLookups = new ArrayList<ProfileRequest>();
	private List<ProfileRequest> pendingBooleanQueries = new ArrayList<ProfileRequest>();
	private List<ProfileRequest> pendingRegistrations = new ArrayList<ProfileRequest>();

	/**
	 * Live remote bindings. When this map empties, the proxy is torn down.
	 */
	private Map<ConnectionRecord, BinderPair> bindingsByConnection = new HashMap<ConnectionRecord, BinderPair>();

	/**
	 * Creates the proxy lazily and does not wait for it to connect. Returns false only when
	 * construction threw RemoteException.
	 */
	private boolean ensureService(Context context) {
		if (remoteService == null) {
			remoteService = createRemoteService(context);
		}

		return (remoteService != null);
	}

	/**
	 * A null profile or connection matches everything; onConnectionLost passes both to drop all
	 * bindings.
	 */
	private void unbindMatching(ProfileValue forProfile, ServiceConnection targetConnection) {
		if (remoteService != null) {
			Iterator<Map.Entry<ConnectionRecord, BinderPair>> iterator = bindingsByConnection.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<ConnectionRecord, BinderPair> current = iterator.next();
				ConnectionRecord record = current.getKey();
				boolean matchProfile = (forProfile == null) || (record.profile.serialNumber == forProfile.serialNumber);
				boolean matchConnection = targetConnection == null || (record.connection == targetConnection);

				if (matchProfile && matchConnection) {
					BinderPair pair = current.getValue();

					// Unlink first, so a later death notification cannot re-enter unbind for a
					// record already removed.
					unlinkDeath(pair.getLocalBinder(), record);

					try {
						// A SecurityException from the remote side is ignored so local cleanup
						// still proceeds.
						remoteService.releaseRemoteBinding(pair, Binder.getCallingUid());
					} catch (SecurityException e) {
						// we're caught on the remote side
					}

					// The client is told about each binding removed.
					record.connection.onServiceDisconnected(record.intent.getComponent());
					// Removing through the iterator avoids ConcurrentModificationException during
					// the loop.
					iterator.remove();
				}
			}

			// The last binding is gone, so the proxy is released. The next request creates a new
			// one and queues until it connects.
			if (bindingsByConnection.isEmpty()) {
				try {
					remoteService.unbind();
				} catch (SecurityException e) {
					// we're caught on the remote side
				}

				remoteService = null;
				connected = false;
				ProfileManager.resetCrossProfileState();
			}
		}
	}


	/**
	 * Returns false when there is no proxy, no target user, cross-profile is off, or the remote
	 * side throws SecurityException.
	 */
	private boolean checkPermission(ProfileRequest request) {
		if (remoteService != null) {
			int remoteHash = ProfileManager.getUserHashCode(request.context, request.profile);
			int permInvokerId = Binder.getCallingUid();

			// -1 from getUserHashCode is treated as no usable target; the remote call is skipped.
			if (remoteHash != -1 && isEnabledFor(request.context)) {
				try {
					return remoteService.canStartLocally(request.intent, remoteHash, permInvokerId);
				} catch (SecurityException e) {
					// we're caught on the remote side
				}
			}
		}

		return false;
	}

	/**
	 * Every path calls back the connection once, with either onServiceConnected or
	 * onServiceDisconnected.
	 */
	private void bindConnection(final ConnectionRecord record) {
		int remoteHash = ProfileManager.getUserHashCode(record.context, record.profile);
		int permInvokerId = Binder.getCallingUid();
		ComponentName component = record.intent.getComponent();

		if (remoteHash != -1 && isEnabledFor(record.context)) {
			BinderPair pair = null;

			try {
				pair = this.remoteService.openRemoteChannel(record.intent, remoteHash, permInvokerId);
			} catch (SecurityException e) {
				// we've been caught on the remote end
			}

			if (pair != null) {
				IBinder binder = pair.getLocalBinder();

				// The client is connected before death linking, and the record is stored even if
				// linking fails. In that case deathRecipient stays null.
				record.connection.onServiceConnected(component, binder);

				try {
					IBinder.DeathRecipient recipient = new IBinder.DeathRecipient() {

						@Override
						public void binderDied() {
							// A remote death unbinds only this record's profile and connection
							// pair.
							unbind(record.profile, record.connection);
						}
					};

					binder.linkToDeath(recipient, 0);

					record.deathRecipient = recipient;
				} catch (RemoteException e) {
					Log.e("PSC", "failed to link to binder death", e);
				}

				bindingsByConnection.put(record, pair);
			} else {
				record.connection.onServiceDisconnected(component);
			}
		} else {
			record.connection.onServiceDisconnected(component);
		}
	}

	private void setFlagsForRequest(ProfileRequest request, int flags) {
		if (remoteService != null) {
			int remoteHash = ProfileManager.getUserHashCode(request.context, request.profile);
			int permInvokerId = Binder.getCallingUid();

			if (remoteHash != -1 && isEnabledFor(request.context)) {
				try {
					remoteService.sendRemotePendingIntent(request.intent, remoteHash, permInvokerId, flags);
				} catch (SecurityException e) {
					// we've been caught on the remote end
				}
			}
		}
	}

	private void startOperation(ProfileRequest request) {
		if (remoteService != null) {
			int remoteHash = ProfileManager.getUserHashCode(request.context, request.profile);
			int permInvokerId = Binder.getCallingUid();

			if (remoteHash != -1 && isEnabledFor(request.context)) {
				try {
					// A null or empty tag sends without a permission.
					if (TextUtils.isEmpty(request.tag)) {
						remoteService.sendRemoteIntent(request.intent, remoteHash, permInvokerId);
					} else {
						remoteService.sendRemoteIntentWithPermission(request.intent, remoteHash, permInvokerId,
								request.tag);
					}
				} catch (SecurityException e) {
					// we've been caught on the remote end
				}
			}
		}
	}

	private void registerRequest(ProfileRequest request) {
		if (remoteService != null) {
			int targetHash = ProfileManager.getUserHashCode(request.context, request.profile);
			int permInvokerId = Binder.getCallingUid();

			if (targetHash != -1 && isEnabledFor(request.context)) {
				try {
					// Results are delivered to request.context, which must be an Activity.
					ActivityResultDispatcher resultHandler = new ActivityResultDispatcher(request.context);
					remoteService.startRemoteActivityForResult(resultHandler, request.intent, request.requestCode,
							request.extras, permInvokerId);
				} catch (SecurityException e) {
					// we've been caught on the remote end
				}
			}
		}
	}

	private ComponentName getComponentForRequest(ProfileRequest request) {
		if (remoteService != null) {
			int remoteHash = ProfileManager.getUserHashCode(request.context, request.profile);
			int permInvokerId = Binder.getCallingUid();

			if (remoteHash != -1 && isEnabledFor(request.context)) {
				try {
					return remoteService.resolveRemoteComponent(request.intent, remoteHash, permInvokerId);
				} catch (SecurityException e) {
					// we've been caught on the remote end
				}
			}
		}

		return null;
	}

	private ComponentName getComponentForLookup(ProfileRequest request) {
		if (remoteService != null) {
			int remoteHash = ProfileManager.getUserHashCode(request.context, request.profile);
			int permInvokerId = Binder.getCallingUid();

			if (remoteHash != -1 && isEnabledFor(request.context)) {
				try {
					return remoteService.resolveRemoteComponentLegacy(request.intent, remoteHash, permInvokerId);
				} catch (SecurityException e) {
					// we've been caught on the remote end
				}
			}
		}

		return null;
	}

	private boolean queryBooleanRequest(ProfileRequest request) {
		if (remoteService != null) {
			int remoteHash = ProfileManager.getUserHashCode(request.context, request.profile);
			int permInvokerId = Binder.getCallingUid();

			if (remoteHash != -1 && isEnabledFor(request.context)) {
				try {
					return remoteService.canHandleRemoteIntent(request.intent, remoteHash, permInvokerId);
				} catch (SecurityException e) {
					// we've been caught on the remote end
				}
			}
		}

		return false;
	}

	private void unlinkDeath(IBinder target, ConnectionRecord record) {
		if (target != null) {
			IBinder.DeathRecipient deathRecipient = record.deathRecipient;

			// Null when linkToDeath failed, in which case there is nothing to unlink.
			if (deathRecipient != null) {
				target.unlinkToDeath(deathRecipient, 0);
			}
		}
	}

	@Override
	public synchronized void onConnectionLost() {
		// Marked disconnected first, so requests arriving during cleanup are queued.
		connected = false;
		unbindMatching(null, null);
	}

	@Override
	public synchronized void onConnectionEstablished() {
		// Process the requests queued while not connected.
		connected = true;

		try {

			for (ProfileRequest request : pendingFlagUpdates) {
				setFlagsForRequest(request, 0);
			}
			pendingFlagUpdates.clear();

			for (ProfileRequest request : pendingMonitors) {
				startOperation(request);
			}
			pendingMonitors.clear();

			for (ProfileRequest request : pendingRegistrations) {
				registerRequest(request);
			}
			pendingRegistrations.clear();

			for (ProfileRequest request : pendingComponentLookups) {
				getComponentForLookup(request);
			}
			pendingComponentLookups.clear();

			for (ProfileRequest request : pendingComponentQueries) {
				getComponentForRequest(request);
			}
			pendingComponentQueries.clear();

			for (ProfileRequest request : pendingPermissionChecks) {
				checkPermission(request);
			}
			pendingPermissionChecks.clear();

			for (ProfileRequest request : pendingBooleanQueries) {
				queryBooleanRequest(request);
			}
			pendingBooleanQueries.clear();


			for (ConnectionRecord record : pendingBindings) {
				bindConnection(record);
			}
			pendingBindings.clear();
		} catch(Exception e) {
			// An exception stops the remaining replays, and lists not yet cleared keep their
			// entries until the next connection.
			Log.w("PSC", e.toString());
		}
	}

	/**
	 * Returns true once binding is attempted, even if the client then receives
	 * onServiceDisconnected. While disconnected it returns whether a proxy exists.
	 */
	public synchronized boolean bindService(Context context, ProfileValue profile, Intent intent,
			ServiceConnection conn) {
		ConnectionRecord record = new ConnectionRecord(context, profile, intent, conn);

		if (connected) {
			bindConnection(record);
			return true;
		} else {
			pendingBindings.add(record);
			return ensureService(context);
		}
	}

	/**
	 * Overridable; every remote call is skipped when this returns false.
	 */
	protected boolean isEnabledFor(Context context) {
		return ProfileManager.isCrossProfileEnabled(context);
	}

	protected QuateVikProxy createRemoteService(Context context) {
		try {
			return new QuateVikProxy(context, this);
		} catch (RemoteException e) {
			return null;
		}
	}

	/**
	 * While disconnected this returns null without queuing; the caller has to retry after the
	 * connection is established.
	 */
	public ParcelFileDescriptor openFileDescriptor(Context context, ProfileValue value, Intent intent) {
		if (connected) {
			int remoteHash = ProfileManager.getUserHashCode(context, value);
			int permInvokerId = Binder.getCallingUid();
			return remoteService.openRemoteFile(intent, remoteHash, permInvokerId);
		} else {
			ensureService(context);
			return null;
		}
	}

	public synchronized void startRemoteService(Context context, ProfileValue profile, Intent intent) {
		ProfileRequest request = new ProfileRequest(context, profile, intent);

		if (connected) {
			startOperation(request);
		} else {
			pendingMonitors.add(request);
			ensureService(context);
		}
	}

	public synchronized void sendOperationWithTag(Context context, ProfileValue profile, Intent intent, String tag) {
		ProfileRequest request = new ProfileRequest(context, profile, intent, tag);

		if (connected) {
			startOperation(request);
		} else {
			pendingMonitors.add(request);
			ensureService(context);
		}
	}

	public synchronized void setFlags(Context context, ProfileValue profile, Intent intent, int flags) {
		ProfileRequest request = new ProfileRequest(context, profile, intent);

		if (connected) {
			setFlagsForRequest(request, flags);
		} else {
			pendingFlagUpdates.add(request);
			ensureService(context);
		}
	}

	public void registerBundleRequest(Context context, ProfileValue profile, Intent intent, int requestCode,
			Bundle extras) {
		ProfileRequest request = new ProfileRequest(context, profile, intent, requestCode, extras);

		if (connected) {
			registerRequest(request);
		} else {
			pendingRegistrations.add(request);
			ensureService(context);
		}
	}

	/**
	 * While disconnected the return value tells whether a proxy exists, not whether the component
	 * was found.
	 */
	public synchronized boolean checkComponent(Context context, ProfileValue profile, Intent intent) {
		ProfileRequest request = new ProfileRequest(context, profile, intent);
		boolean found = false;

		if (connected) {
			found = (getComponentForRequest(request) != null);
		} else {
			pendingComponentQueries.add(request);
			found = ensureService(context);
		}

		return found;
	}

	@Deprecated
	public synchronized boolean queryComponent(Context context, ProfileValue profile, Intent intent) {
		ProfileRequest request = new ProfileRequest(context, profile, intent);

		boolean found = false;
		if (connected) {
			found = (getComponentForLookup(request) != null);
		} else {
			pendingComponentLookups.add(request);
			found = ensureService(context);
		}

		return found;
	}

	/**
	 * Null arguments are ignored, so only onConnectionLost can remove every binding at once.
	 */
	public synchronized void unbind(ProfileValue profile, ServiceConnection conn) {
		if ((profile != null) && (conn != null)) {
			unbindMatching(profile, conn);
		}
	}

	/**
	 * Shorter constructors default requestCode to 0 and extras and tag to null.
	 */
	private static class ProfileRequest {
		public final Context context;
		public final ProfileValue profile;
		public final Intent intent;
		public final int requestCode;
		public final Bundle extras;
		public final String tag;

		public ProfileRequest(Context context, ProfileValue profile, Intent intent) {
			this(context, profile, intent, 0, null, null);
		}

		public ProfileRequest(Context context, ProfileValue profile, Intent intent, String tag) {
			this(context, profile, intent, 0, null, tag);
		}

		public ProfileRequest(Context context, ProfileValue profile, Intent intent, int requestCode, Bundle extras) {
			this(context, profile, intent, requestCode, extras, null);
		}

		public ProfileRequest(Context context, ProfileValue profile, Intent intent, int requestCode, Bundle extras,
				String tag) {
			this.context = context;
			this.profile = profile;
			this.intent = intent;
			this.requestCode = requestCode;
			this.extras = extras;
			this.tag = tag;
		}
	}

	/**
	 * Neither class overrides equals, so bindingsByConnection is keyed by record identity.
	 */
	private static class ConnectionRecord extends ProfileRequest {
		public final ServiceConnection connection;

		public IBinder.DeathRecipient deathRecipient;

		public ConnectionRecord(Context context, ProfileValue profile, Intent intent, ServiceConnection connection) {
			super(context, profile, intent);

			this.connection = connection;
		}
	}
}
