package app.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.ConciergePermissionRequestActivity;
import com.garrobex.runtimepermissions.PermissionManager;
import com.garrobex.runtimepermissions.RuntimePermission;

import java.util.ArrayList;

/**
 * A convenience class abstracting away the permission requesting code into just two simple methods to reduce
 * the verbosity when requesting permissions. There are a few variants of each of these methods depending on what
 * additional pop-up UI should be displayed to the user, but these are the two calls you'll be making.
 */
public final class PermissionRequester {

	/**
	 * An empty list counts as all granted.
	 */
	private static boolean allGranted(final @NonNull Context context, final @NonNull ArrayList<RuntimePermission> permissions) {
		for (RuntimePermission permission : permissions) {
			if (!PermissionManager.hasPermission(context, permission.getPermissionName())) {
				return false;
			}
		}
		return true;
	}

	public static boolean isAllowed(final @NonNull Activity activity, final @NonNull ArrayList<RuntimePermission> permissions) {
		// The overall check runs first, and the per-permission checks run only if it passes.
		return ConciergeManager.getInstance().checkRuntimePermissions(activity).isGranted() && allGranted(activity, permissions);
	}

	/**
	 * Returns true when the permissions are granted; otherwise requests them (returning to the activity
	 * afterwards) and returns false. Throws IllegalStateException as requestPermissions does.
	 */
	public static boolean checkPermissions(final @NonNull Activity activity, final @NonNull ArrayList<RuntimePermission> permissions) {
		return requestPermissions(activity, permissions);
	}

	/**
	 * This method requests the specified permissions from the given requesting Activity. After this method has
	 * completed the requesting Activity might no longer be available so the given Activity should be expected
	 * to be terminated immediately after this call.
	 *
	 * @param requestingActivity The requesting Activity.
	 * @param requestedPermissions The set of permissions requested by this Activity.
	 * @return true if and only if all of the requested permissions have been granted, otherwise false.
	 */
	@SuppressWarnings("UnusedReturnValue")
	public static boolean requestPermissions(final @NonNull Activity requestingActivity,
											final @NonNull ArrayList<RuntimePermission> requestedPermissions) {
		// Delegates with callback set to true, so the requesting activity is not finished.
		return requestPermissionsWithRationale(requestingActivity, requestedPermissions, false);
	}

	public static boolean requestPermissionsWithRationale(final @NonNull Activity requestingActivity,
											final @NonNull ArrayList<RuntimePermission> requestedPermissions,
											boolean showUpgradeRationale) {
		return requestPermissions(requestingActivity, requestedPermissions, true, showUpgradeRationale);
	}

	/**
	 * This method requests the specified permissions from the given requesting Activity. After this method has
	 * completed the requesting Activity might no longer be available so the given Activity should be expected
	 * to be terminated immediately after this call.
	 *
	 * @param requestingActivity The requesting Activity.
	 * @param requestedPermissions The set of permissions requested by this Activity.
	 * @param callback Whether to return to the requesting Activity.
	 * @return true if and only if all of the requested permissions have been granted, otherwise false.
	 */
	@SuppressWarnings({"SameParameterValue", "UnusedReturnValue"})
	public static boolean requestPermissions(final @NonNull Activity requestingActivity,
											final @NonNull ArrayList<RuntimePermission> requestedPermissions,
											boolean callback, boolean showUpgradeRationale) {
		// Returns true at once, with no UI, when everything is already granted. Every other path
		// launches the request activity and returns false, even if the user grants the permissions
		// later.
		if (ConciergeManager.getInstance().checkRuntimePermissions(requestingActivity).isGranted() &&
				allGranted(requestingActivity, requestedPermissions)) {
			return true;
		}

		// URI permissions granted to the requesting intent would not be valid once the activity is restarted.

		if (callback && ((requestingActivity.getIntent().getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0
				|| (requestingActivity.getIntent().getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0)) {
			throw new IllegalStateException("intent has granted URI read or write permission but that won't be valid when activity is restarted");
		}

		Intent intent = new Intent();
		intent.setClass(requestingActivity, ConciergePermissionRequestActivity.class);
		if (callback) {
			// Forward-result passes the requesting activity's reply target on to the request
			// activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			Intent clonedIntent = new Intent(requestingActivity.getIntent());
			// The relaunch intent keeps the original flags and adds forward-result. It drops
			// new-task, brought-to-front and launched-from-history, so the relaunch does not
			// inherit launch-state flags from the first start.
			clonedIntent.setFlags((requestingActivity.getIntent().getFlags() |
					Intent.FLAG_ACTIVITY_FORWARD_RESULT) &
					~(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
							| Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
			intent.putExtra("EXTRA_CALLBACK_ACTIVITY", clonedIntent);
		}
		intent.putExtra("EXTRA_BBCI_ONLY", false);
		intent.putParcelableArrayListExtra("EXTRA_PERMISSION_LIST",
				requestedPermissions);
		intent.putExtra("EXTRA_SHOW_UPGRADE_RATIONALE", showUpgradeRationale);
		requestingActivity.startActivity(intent);
		// Without a callback nothing returns to this activity, so it is finished.
		if (!callback) {
			requestingActivity.finish();
		}
		return false;
	}
}
