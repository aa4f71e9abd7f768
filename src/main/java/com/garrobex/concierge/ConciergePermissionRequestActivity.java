/*
 * Runs a two-stage permission flow inside a short-lived activity. onCreate attaches a retained,
 * UI-less PermissionListenerFragment, and each onResume asks ConciergeManager to check the
 * essential permissions with that fragment as the callback. The fragment's onResult either
 * finishes at once or goes on to request, through PermissionManager, the app permissions listed in
 * the launching Intent, with itself as the callback. The fragment's result paths end in
 * finishWithResult, which starts the caller's Intent on success or opens permission settings on
 * failure, then finishes.
 */
package com.garrobex.concierge;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.permission.PermissionCheckCallback;

import com.garrobex.runtimepermissions.PermissionManager;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.RuntimePermission;

import java.util.ArrayList;

import permissions.PermissionCallback;

/**
 * Proxy activity that checks the BBCI permissions, then requests the app permissions and, once
 * they are granted, launches the caller's activity.
 *
 */
public final class ConciergePermissionRequestActivity extends Activity {
    /**
     * Provide callback for permission requested
     */
    public static class PermissionListenerFragment extends Fragment implements PermissionCheckCallback,
            PermissionCallback {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The result is retained even when the activity was destroyed due to lack of system resources.
            setRetainInstance(true);
        }

        @Override
        public void onResult(final ConciergePermissionCheckResult result) {
            final Activity activity = getActivity();
            // getActivity is null while the retained fragment is detached between activity
            // instances, and a finishing activity has already produced its outcome. In both cases
            // the result is dropped with a warning.
            if (activity != null && !activity.isFinishing()) {
                final Intent intent = activity.getIntent();
                if (result.isGranted()) {
                    // Example: EXTRA_BBCI_ONLY true with EXTRA_SHOW_UPGRADE_RATIONALE false
                    // finishes successfully here. If either value differs, the app permissions
                    // from EXTRA_PERMISSION_LIST are requested next.
                    if (intent.getBooleanExtra("EXTRA_BBCI_ONLY", false)
                            && !intent.getBooleanExtra("EXTRA_SHOW_UPGRADE_RATIONALE", false)) {
                        Log.i(TAG, "BBCI essential permissions are granted.");
                        // null is accepted because onPermissionsGranted ignores its request
                        // argument.
                        onPermissionsGranted(null);
                    } else {
                        Log.i(TAG, "BBCI essential permissions are granted. Continue to request app permissions");
                        requestPermissions();
                    }
                } else {
                    Log.w(TAG, "BBCI essential permissions are not granted.");
                    onPermissionsDenied(null, null);
                }
            } else {
                Log.w(TAG, "Activity is not valid");
            }
        }

        @Override
        public void onPermissionsGranted(final PermissionRequest request) {
            // The cast assumes the host is always ConciergePermissionRequestActivity; any other
            // host would throw ClassCastException.
            final ConciergePermissionRequestActivity activity = (ConciergePermissionRequestActivity) getActivity();
            if (activity != null) {
                activity.finishWithResult(true);
            }

        }

        @Override
        public void onPermissionsDenied(final PermissionRequest request, final RuntimePermission[] deniedPermissions) {
            final ConciergePermissionRequestActivity activity = (ConciergePermissionRequestActivity) getActivity();
            if (activity != null) {
                activity.finishWithResult(false);
            }

        }

        /**
         * Rejection, like denial, finishes with false, which opens the permission settings.
         */
        @Override
        public void onPermissionsRejected(final PermissionRequest request, final RuntimePermission[] deniedPermissions) {
            final ConciergePermissionRequestActivity activity = (ConciergePermissionRequestActivity) getActivity();
            if (activity != null) {
                activity.finishWithResult(false);
            }
        }

        /**
         * Start UI for granting necessary permissions.
         */
        private void requestPermissions() {
            final Activity activity = (ConciergePermissionRequestActivity) getActivity();
            // The same launching Intent supplies both the permissions to ask for and whether the
            // learn-more screen is shown.
            final ArrayList<RuntimePermission> permList = activity.getIntent()
                    .getParcelableArrayListExtra("EXTRA_PERMISSION_LIST");
            final boolean showUpgradeRationale = activity.getIntent()
                    .getBooleanExtra("EXTRA_SHOW_UPGRADE_RATIONALE", false);
            // This fragment is passed as the callback, so its PermissionCallback methods receive
            // the outcome of the request.
            final PermissionRequest pr = new PermissionRequest.PermissionRequestBuilder(activity, permList, this)
                    .setDontAskAgain(true).setShowLearnMore(showUpgradeRationale).build();
            PermissionManager.requestPermissions(pr);
        }
    }

    private PermissionListenerFragment listenerFragment;

    private static final String TAG = "PermReqBaseActivity";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make sure the permission dialog will not be cancelled when touching outside.
        setFinishOnTouchOutside(false);

        FragmentManager fm = getFragmentManager();
        // Looking up the tag first reuses the fragment kept by setRetainInstance when the activity
        // is recreated, instead of adding a second one.
        listenerFragment = (PermissionListenerFragment) fm.findFragmentByTag("permission_listener");

        if (listenerFragment == null) {
            listenerFragment = new PermissionListenerFragment();
            fm.beginTransaction().add(listenerFragment, "permission_listener").commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including each return from another screen, so the check repeats
        // whenever the activity comes back to the foreground.
        ConciergeManager.getInstance().requestPermissionCheck(this, listenerFragment);
    }

    private void finishWithResult(final boolean isAllGranted) {
        if (isAllGranted) {
            // Launch the caller activity once the permissions are granted.
            Log.i(TAG, "Permissions are granted, launching the caller activity.");
            // EXTRA_CALLBACK_ACTIVITY holds the caller's Intent. When it is absent, success simply
            // finishes without launching anything.
            final Intent intent = (Intent) getIntent().getParcelableExtra("EXTRA_CALLBACK_ACTIVITY");
            if (intent != null) {
                startActivity(intent);
            }
        } else {
            // Open the permission settings so users can manage their permissions.
            PermissionManager.launchSettings(this);
            Log.w(TAG, "Permissions are not granted, finish.");
        }
        // Finishes on both paths, after startActivity or launchSettings has been issued.
        finish();
    }
}
