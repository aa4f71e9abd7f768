/*
 * Coordinates runtime permission requests: requestPermissions checks current grants, finishes at
 * once when all are granted, and otherwise either replays a request carried in an intent or stores
 * it under a numeric id and starts PermissionRequestActivity with that id. dispatchPendingRequest
 * later removes the stored request, and dispatchResult either forwards it through the request's
 * PendingIntent or reports it to the listener as denied, rejected or granted. State shared by all
 * callers is static: the pending-request map and its id counter, an in-memory grant cache filled
 * by saveGrant, and the manifest permission set loaded once. saveGrant also persists decisions in
 * private SharedPreferences keyed by permission name, and isPermissionGranted reads them for
 * protection-override permissions.
 */
package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import app.log.ChannelHelper;
import app.log.Logger;
import app.log.PendingIntentFlags;
import resources.Strings;

import permissions.PermissionCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class PermissionManager {
    /**
     * Requests waiting for PermissionRequestActivity, keyed by the id from storeRequest; entries
     * leave only through dispatchPendingRequest.
     */
    private static final SparseArray<PermissionRequest> pendingRequests = new SparseArray<>();

    /**
     * Last id handed out; incremented before use, so the first stored request gets 1.
     */
    private static int requestIdCounter = 0;
    /**
     * In-memory copy of decisions written by saveGrant; when it holds a permission name,
     * isPermissionGranted returns that value for protection-override permissions without reading
     * preferences.
     */
    private static HashMap<String, Boolean> grantCache = new HashMap<>();
    /**
     * Permissions declared in the app's manifest; stays null until loadRequestedPermissions
     * succeeds, so a failed load is retried on the next call.
     */
    private static HashSet<String> requestedPermissions = null;

    static int storeRequest(PermissionRequest request) {
        // Ids are handed out under a lock so parallel requests do not collide
        final int requestId;
        synchronized (PermissionManager.class) {
            // Pre-increment makes ids start at 1; for example, three calls yield 1, 2 and 3.
            requestId = ++requestIdCounter;
            pendingRequests.put(requestId, request);
        }
        return requestId;
    }

    /**
     * Check if the permissions are already granted.
     *
     * @param request Request to check.
     * @return True if everything has been granted, false otherwise.
     */
    private static boolean checkAndMarkGranted(PermissionRequest request) {
        // Starts true and drops to false at the first ungranted permission, but the loop still
        // visits every permission so each granted one is marked Granted.
        boolean granted = true;

        // Iterate over a copy to guard against concurrent list modification
        for (RuntimePermission permission : new ArrayList<>(request.getPermissions())) {
            if (isPermissionGranted(request.getContext(), permission)) {
                permission.setState(RuntimePermission.PermissionState.Granted);
            } else {
                granted = false;
            }
        }

        return granted;
    }

    /**
     * Rebuilds a request carried in the "permissionRequest" extra, attaches the given listener and
     * clears its PendingIntent so dispatchResult reports to the listener instead of sending an
     * intent again, then dispatches it at once. Returns null when there is no intent, no extra or
     * a null extra; a non-null intent with a null listener throws.
     */
    static PermissionRequest requestFromIntent(Intent intent, PermissionCallback listener) {
        if (intent == null) {
            return null;
        } else if (listener == null) {
            throw new IllegalArgumentException("Expect non-null listener");
        }

        if (!intent.hasExtra("permissionRequest")) {
            return null;
        }

        PermissionRequest request = intent.getParcelableExtra("permissionRequest");
        if (request == null) {
            return null;
        }

        dispatchResult(new PermissionRequest.PermissionRequestBuilder(request).setListener(listener).setPendingIntent(null).build());

        // Returns the parceled request, not the rebuilt copy that carries the listener.
        return request;
    }

    /**
     * Reads the requested permissions from PackageManager once; a null PackageManager, package
     * name, PackageInfo or permission array, or a NameNotFoundException, leaves the set null and
     * only logs.
     */
    private static void loadRequestedPermissions(Context context) {
        if (requestedPermissions == null) {
            PackageManager pm = context.getPackageManager();
            try {
                if (pm == null || context.getPackageName() == null) {
                    Logger.error("PermissionManager", "Unable to fetch permissions due to null PackageManager or PackageName");
                    return;
                }
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                if (packageInfo == null || packageInfo.requestedPermissions == null) {
                    Logger.error("PermissionManager", "Unable to fetch permissions due to null PackageInfo or requestedPermissions");
                    return;
                }
                requestedPermissions = new HashSet<>();
                requestedPermissions.addAll(Arrays.asList(packageInfo.requestedPermissions));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("PermissionManager", e, "Unable to fetch requested permissions");
            }
        }
    }

    static PermissionRequest getRequest(int requestId) {
        return pendingRequests.get(requestId);
    }

    /**
     * Used when the request carries a PendingIntent: tries to replay a request from the request's
     * own intent, and if none is found while the has_been_run flag set by an earlier
     * listener-based request is present, posts a notification that reopens
     * PermissionRequestActivity.
     */
    private static void processRequest(final PermissionRequest request) {
        final Context context = request.getContext();
        // This call dispatches any replayed request immediately as a side effect; the boolean only
        // records whether one was found.
        final boolean storedSuccessfullyRequest = requestFromIntent(request.getIntent(), request.getListener()) != null;
        final SharedPreferences prefs = context.getSharedPreferences("com.garrobex.runtimepermissions.shared_preferences", Context.MODE_PRIVATE);
        final boolean hasRunOnce = prefs.getBoolean("com.garrobex.runtimepermissions.shared_preferences.has_been_run", false);

        // If you re-launch this process, but then fail to launch anything
        // we should notify the user manually and provide a pending intent
        // so that the user can re-launch the request again.
        if (hasRunOnce && !storedSuccessfullyRequest) {
            showNotification(context, request);
        }
    }

    /**
     * Determine if this permission has been granted.
     *
     * @param permission Permission to check.
     * @return True if this permission has been granted, false otherwise.
     */
    public static boolean isPermissionGranted(Context context, RuntimePermission permission) {
        String permissionName = permission.getPermissionName();
        // A permission the system has not granted is always reported as not granted; only
        // system-granted protection-override permissions consult the stored decision.
        boolean allowed = hasPermission(context, permissionName);
        if (allowed) {
            if (permission.isProtectionOverride()) {
                SharedPreferences prefs = context.getSharedPreferences("com.garrobex.runtimepermissions.shared_preferences", Context.MODE_PRIVATE);
                // For overrides the default is false: a cached value wins if present; otherwise a
                // verify.again flag (true when never saved) keeps it false, and only a saved false
                // verify flag together with a saved true grant yields true, e.g. saveGrant(p,
                // true, false) in an earlier process.
                allowed = false;
                if (grantCache.containsKey(permissionName)) {
                    return grantCache.get(permissionName);
                } else if (prefs.getBoolean(permission.getPermissionName() + ".verify.again", true)) {
                    allowed = false;
                } else if (prefs.getBoolean(permission.getPermissionName() + ".granted", false)) {
                    allowed = true;
                }
            }
        }

        return allowed;
    }

    /**
     * Checks only the system grant state through ContextCompat, ignoring any stored decision.
     */
    public static boolean hasPermission(Context context, String permission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Accepts a mixed list: strings get the plain system check, RuntimePermission objects the
     * override-aware check. Stops at the first denied entry; an empty list returns true, and any
     * other element type throws unless an earlier entry already returned false.
     */
    public static boolean hasAllPermissions(Context context, List<?> permissions) {
        for (Object object : permissions) {
            boolean permissionGranted;
            if (object instanceof String) {
                permissionGranted = hasPermission(context, (String) object);
            } else if (object instanceof RuntimePermission) {
                permissionGranted = isPermissionGranted(context, (RuntimePermission) object);
            } else {
                throw new IllegalArgumentException("found object that was not instance of String or RuntimePermission");
            }

            if (!permissionGranted) {
                return false;
            }
        }

        return true;
    }

    /**
     * Check if any permission already has a decision.
     *
     * @return True if any permission has a state other than Unknown. False otherwise.
     */
    static boolean hasAnyDecision(PermissionRequest request) {
        // requestPermissions uses a true result here to reject a request whose permissions were
        // already decided.
        for (RuntimePermission permission : request.getPermissions()) {
            if (permission.getState() != RuntimePermission.PermissionState.Unknown) {
                return true;
            }
        }

        return false;
    }

    /**
     * Triggers the one-time manifest load; returns false while that load has not succeeded.
     */
    public static boolean isRequestedInManifest(Context context, String permission) {
        loadRequestedPermissions(context);
        return requestedPermissions != null && requestedPermissions.contains(permission);
    }

    /**
     * Splits ungranted permissions into critical (blocking) and non-critical, collecting all of
     * them in toRequest. With a PendingIntent, the request is parceled into a fill-in intent and
     * sent; without one, the listener gets exactly one callback, with denied taking precedence
     * over rejected and rejected over granted.
     */
    private static void dispatchResult(PermissionRequest request) {
        ArrayList<RuntimePermission> toRequest = new ArrayList<>();
        Context context = request.getContext();
        boolean blocking = false;
        boolean nonBlocking = false;

        for (RuntimePermission permission : request.getPermissions()) {
            // Uses the state already stored on each permission, not a fresh system check.
            if (!permission.isGranted()) {
                if (permission.isCritical()) {
                    blocking = true;
                } else {
                    nonBlocking = true;
                }
                toRequest.add(permission);
            }
        }

        if(request.getPendingIntent() != null) {
            Intent launchIntent = new Intent();
            launchIntent.putExtra("permissionRequest", request);
            try {
                // 919191 is passed as the result code; the same number is the notification id used
                // by showNotification and cancelNotification.
                request.getPendingIntent().send(context,
                        919191,
                        launchIntent);
            } catch (PendingIntent.CanceledException e) {
                Log.e("PermissionManager", e.getMessage(), e);
            }

            // If nothing is left for the user to do then remove the notification
            if(!blocking && !nonBlocking) {
                cancelNotification(request);
            }
        } else {
            // Holds both critical and non-critical missing permissions, so onPermissionsDenied
            // also receives the non-critical ones.
            RuntimePermission[] failedPermissions = toRequest.toArray(new RuntimePermission[toRequest.size()]);
            if (blocking) {
                request.getListener().onPermissionsDenied(request, failedPermissions);
            } else if (nonBlocking) {
                request.getListener().onPermissionsRejected(request, failedPermissions);
            } else {
                // Remove the notification if there is one
                cancelNotification(request);
                // Broadcast a notification that the permissions have been granted
                Intent intent = new Intent("com.garrobex.runtimepermissions.RUNTIME_PERMISSIONS_GRANTED");
                intent.setData(Uri.parse("package://" + context.getPackageName()));
                // Each receiver found by the query gets the broadcast addressed explicitly to its
                // component; the same intent object is reused with its component replaced on each
                // pass.
                List<ResolveInfo> receiverInfo =
                        context.getPackageManager()
                        .queryBroadcastReceivers(intent, 0);
                for (ResolveInfo info : receiverInfo) {
                    intent.setComponent(new ComponentName(
                            info.activityInfo.packageName,
                            info.activityInfo.name));
                    context.sendBroadcast(intent);
                }

                request.getListener().onPermissionsGranted(request);
            }
        }
    }

    /**
     * Used when every permission was already granted on entry: clears any notification and calls
     * onPermissionsGranted without the broadcast that dispatchResult sends.
     */
    private static void completeRequest(PermissionRequest request) {
        cancelNotification(request);
        request.getListener().onPermissionsGranted(request);
    }

    /**
     * Removes the request before dispatching so an id is reported at most once; an unknown or
     * already used id does nothing.
     */
    static void dispatchPendingRequest(int requestId) {
        final PermissionRequest request = pendingRequests.get(requestId);
        if (request != null) {
            pendingRequests.remove(requestId);
            dispatchResult(request);
        }
    }

    /**
     * Posts the notification under id 919191, which cancelNotification later removes. With the
     * fixed request code and FLAG_UPDATE_CURRENT, a later call updates the extras of the existing
     * PendingIntent instead of creating another.
     */
    private static void showNotification(Context context, PermissionRequest request) {
        Intent launchIntent;
        launchIntent = new Intent(context, PermissionRequestActivity.class);
        launchIntent.putExtra("permissionRequest", request);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                919191,
                launchIntent,
                PendingIntentFlags.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final String channelId = ChannelHelper.channelIdFor(context);

        ChannelHelper.createChannelIfAbsent(context, nm);

        // A resource id of 0 for title or description selects the default strings, the default
        // body formatted with the app's label; the expanded BigTextStyle repeats whichever body
        // was chosen.
        nm.notify(919191, new NotificationCompat.Builder(context, channelId)
                .setContentIntent(pendingIntent)
                .setSmallIcon(request.getRequestCode())
                .setContentTitle(request.getTitleResId() == 0
                        ? context.getString(Strings.permissionNotificationTitle)
                        : context.getString(request.getTitleResId()))
                .setContentText(request.getDescriptionResId() == 0
                        ? context.getString(Strings.permissionNotificationText, context.getString(context.getApplicationInfo().labelRes))
                        : context.getString(request.getDescriptionResId()))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(request.getDescriptionResId() == 0
                                ? context.getString(Strings.permissionNotificationText, context.getString(context.getApplicationInfo().labelRes))
                                : context.getString(request.getDescriptionResId())))
                .build());
    }

    private static void cancelNotification(PermissionRequest request) {
        NotificationManager nm =
                (NotificationManager)request.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(919191);
    }

    /**
     * Checks run in this order: reuse of decided permissions throws first, then an all-granted
     * request finishes immediately, then a PendingIntent goes through processRequest, and
     * otherwise a listener-backed request is stored and the activity started. A request with
     * neither a PendingIntent nor a listener does nothing.
     */
    public static void requestPermissions(final PermissionRequest request) {
        if (hasAnyDecision(request)) {
            throw new IllegalArgumentException("RuntimePermission instances should not be reused.");
        } else if (checkAndMarkGranted(request)) {
            completeRequest(request);
        } else if (request.getPendingIntent() != null) {
            processRequest(request);
        } else if (request.getListener() != null) {
            // Remember that a permission request has been launched from the permission manager
            if (!request.isShowRationale()) {
                final SharedPreferences prefs = request.getContext().getSharedPreferences(
                        "com.garrobex.runtimepermissions.shared_preferences", Context.MODE_PRIVATE);
                // The flag is written once and is what processRequest checks before showing its
                // notification.
                if (!prefs.getBoolean("com.garrobex.runtimepermissions.shared_preferences.has_been_run", false)) {
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("com.garrobex.runtimepermissions.shared_preferences.has_been_run", true);
                    editor.apply();
                }
            }

            startRequestActivity(storeRequest(request));
        }
    }

    /**
     * Called externally when a user makes a decision on a particular permission.
     *
     * @param permission        Name of Android permission that was defined in the manifest.
     * @param granted           Whether permission was granted or not by the user.
     * @param forceVerification Force the verification of the permission.
     */
    public static void saveGrant(Context context, String permission, boolean granted, boolean forceVerification) {
        // Writes both flags under the permission name and updates the cache, so later
        // isPermissionGranted calls in this process return the cached value before any verify flag
        // is read.
        SharedPreferences.Editor editor = context.getSharedPreferences("com.garrobex.runtimepermissions.shared_preferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean(permission + ".granted", granted);
        editor.putBoolean(permission + ".verify.again", forceVerification);
        editor.apply();
        grantCache.put(permission, granted);
    }

    public static void launchSettings(Context context) {
        Intent intent = new Intent(context, BbciSkullAndCrossbonesActivity.class);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            // Make sure it opens in a correct task
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static void startRequestActivity(int requestId) {
        // Expects the id to be present, as storeRequest has just placed it; the launch intent
        // carries only the id under "permissionRequestId", not the parceled request.
        final PermissionRequest request = PermissionManager.pendingRequests.get(requestId);
        final Intent launchIntent = new Intent(request.getContext(), PermissionRequestActivity.class);
        launchIntent.putExtra("permissionRequestId", requestId);

        if (!(request.getContext() instanceof Activity)) {
            // Make sure it opens in a correct task
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        request.getContext().startActivity(launchIntent);
    }
}
