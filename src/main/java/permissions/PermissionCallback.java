package permissions;

import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.RuntimePermission;

/**
 * The outcome of a PermissionRequest, as PermissionManager reports it. Listeners implement either
 * form: onPermissionsGranted/onPermissionsDenied/onPermissionsRejected (the gate's form) or
 * onPermissionGranted/onEssentialPermissionDenied/onOptionalPermissionDenied (the services' form);
 * the first form hands on to the second.
 */
public interface PermissionCallback {

    /** Every permission of the request is granted. */
    default void onPermissionsGranted(PermissionRequest request) {
        onPermissionGranted(request);
    }

    /** Critical permissions of the request are denied. */
    default void onPermissionsDenied(PermissionRequest request, RuntimePermission[] deniedPermissions) {
        onEssentialPermissionDenied(request, deniedPermissions);
    }

    /** Only non-critical permissions of the request are denied. */
    default void onPermissionsRejected(PermissionRequest request, RuntimePermission[] deniedPermissions) {
        onOptionalPermissionDenied(request, deniedPermissions);
    }

    default void onPermissionGranted(PermissionRequest request) {
    }

    default void onEssentialPermissionDenied(PermissionRequest request, RuntimePermission[] deniedPermissions) {
    }

    default void onOptionalPermissionDenied(PermissionRequest request, RuntimePermission[] deniedPermissions) {
    }
}
