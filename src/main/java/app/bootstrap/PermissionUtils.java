/*
 * Builds the runtime permission list and runs the permission request flows for activities,
 * services and broadcast receivers. checkEssentialPermissions first asks ConciergeManager for the
 * essential check. Only when that check passes does it register the insufficient-permissions
 * receiver and then request the runtime permissions. ensurePermissions likewise registers the
 * receiver only when nothing is missing. The receiver is kept in one static field, so it is
 * registered at most once per process.
 */
package app.bootstrap;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.ConciergePermissionCheckResult;
import com.garrobex.hub.R;
import com.garrobex.runtimepermissions.LearnMoreActivity;
import com.garrobex.runtimepermissions.PermissionManager;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.RuntimePermission;

import permissions.PermissionCallback;
import app.compose.PermissionConfig;
import app.device.DeviceIds;
import app.log.Logger;
import app.log.PendingIntentFlags;
import app.permission.PermissionCheckCallback;
import app.permission.PermissionRequester;

import java.util.ArrayList;

public class PermissionUtils {

    /**
     * Non-null once registered; the field is never cleared here, so later registration calls are
     * no-ops.
     */
    private static PermissionReceiver permissionReceiver;

    public static ArrayList<RuntimePermission> getRequiredPermissions(Context context) {
        ArrayList<RuntimePermission> permissions = new ArrayList<>();
        // The label and learn-more arrays are indexed with the same index as the names, so they
        // must be at least as long as the names array.
        String[] permissionNames = PermissionConfig.permissionNames;

        for (int i = 0; i < permissionNames.length; i++) {
            String name = permissionNames[i];
            RuntimePermission permission = new RuntimePermission.RuntimePermissionBuilder(name)
                    .setCritical(true)
                    .setLabelResId(PermissionConfig.permissionLabels[i])
                    .setLearnMoreInfo(PermissionConfig.learnMoreTopics[i])
                    .build();
            permissions.add(permission);
        }

        // POST_NOTIFICATIONS is added only when three conditions all hold: the device runs API 33
        // (Tiramisu) or newer, the app targets 33 or newer, and the manifest requests the
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (DeviceIds.getTargetSdkVersion(context) >= Build.VERSION_CODES.TIRAMISU
                    && PermissionManager.isRequestedInManifest(context, Manifest.permission.POST_NOTIFICATIONS)) {

                RuntimePermission notificationsForeground = new RuntimePermission.RuntimePermissionBuilder(Manifest.permission.POST_NOTIFICATIONS)
                        .setCritical(true)
                        .setLabelResId(R.string.apiconcierge_needs_post_notifications)
                        .setLearnMoreInfo(LearnMoreActivity.RationaleIcon.NOTIFICATIONS)
                        .build();
                permissions.add(notificationsForeground);
            }
        }

        return permissions;
    }

    public static void checkEssentialPermissions(final Activity activity, final PermissionCallback callback) {
        ConciergeManager.getInstance().requestPermissionCheckWithOption(activity, new PermissionCheckCallback() {
            @Override
            public void onResult(ConciergePermissionCheckResult result) {
                // The receiver is registered before the request, so an insufficient-permissions
                // broadcast sent while the request is in progress can already be received.
                if (result.isGranted()) {
                    Logger.info("PermissionUtils", "BBCI essential permissions are granted. Continue activity");
                    PermissionUtils.registerPermissionReceiver(activity);
                    PermissionUtils.requestPermissions(activity, callback);
                } else {
                    Logger.debug("PermissionUtils", "BBCI essential permissions are not granted. Shutting down the app!");
                    // On denial the callback receives null for both arguments.
                    callback.onEssentialPermissionDenied(null, null);
                }
            }
        }, true);
    }

    /**
     * Request permissions for a Service/BroadcastReceiver
     */
    public static void requestPermissionsForService(Context context, PermissionCallback callback, Intent intent, boolean isService) {
        Logger.info("PermissionUtils", "Requesting runtime permissions for service/broadcast receivers.");

        ArrayList<RuntimePermission> permissionList = getRequiredPermissions(context);
        PendingIntent pendingIntent;
        if (isService) {
            // Both branches use request code 10 with FLAG_ONE_SHOT, so the pending intent can be
            // sent only once.
            pendingIntent = PendingIntent.getService(context, 10, intent,
                    PendingIntentFlags.withPendingIntentFlags(PendingIntent.FLAG_ONE_SHOT));
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 10, intent,
                    PendingIntentFlags.withPendingIntentFlags(PendingIntent.FLAG_ONE_SHOT));
        }

        PermissionRequest permissionRequest = new PermissionRequest.PermissionRequestBuilder(context, permissionList, callback)
                .setPendingIntent(pendingIntent)
                .setIntent(intent)
                .setRequestCode(R.drawable.ic_hub_notification_18dp)
                .setDontAskAgain(true)
                .setTitleResId(R.string.hub_intro_slide_permission_title)
                .setDescriptionResId(R.string.hub_intro_slide_permission_body)
                .build();
        // Failures to start the request are logged at debug level and not passed to the callback.
        try {
            PermissionManager.requestPermissions(permissionRequest);
        } catch (Exception e) {
            Logger.debug("PermissionUtils", "failed to request permissions for services", e);
        }
    }

    public static void requestPermissions(Context context, PermissionCallback callback) {
        ArrayList<RuntimePermission> permissionList = getRequiredPermissions(context);
        // The activity flow is dismissible, and unlike the service flow it sets no pending intent,
        // title or description.
        PermissionRequest permissionRequest = new PermissionRequest.PermissionRequestBuilder(context, permissionList, callback)
                .setDismissible(true)
                .setDontAskAgain(true)
                .build();

        try {
            PermissionManager.requestPermissions(permissionRequest);
        } catch (Exception e) {
            Log.e("PermissionUtils", "failed to request permissions", e);
        }
    }

    public static void registerPermissionReceiver(Context context) {
        if (permissionReceiver == null) {
            permissionReceiver = new PermissionReceiver();
            IntentFilter intentFilter = new IntentFilter("com.garrobex.infrastructure.INSUFFICIENT_PERMISSIONS");
            // Registering on the application context ties the receiver to the process rather than
            // to the calling activity.
            context.
                    getApplicationContext().
                    registerReceiver(permissionReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        }
    }

    public static boolean ensurePermissions(Activity activity) {
        ArrayList<RuntimePermission> permissionList = getRequiredPermissions(activity);
        // checkPermissions returns true when every listed permission is held, so the negation
        // marks at least one as missing.
        boolean arePermissionsMissing = !PermissionRequester.checkPermissions(activity, permissionList);

        if (!arePermissionsMissing) {
            PermissionUtils.registerPermissionReceiver(activity);
        }

        // True when all required permissions are held; in that case the receiver has been
        // registered as well.
        return !arePermissionsMissing;
    }
}
