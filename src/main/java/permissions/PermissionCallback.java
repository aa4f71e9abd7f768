package permissions;

import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.RuntimePermission;

/**
 * The outcome of a PermissionRequest, as PermissionManager reports it.
 */
public interface PermissionCallback {

    /** Every permission of the request is granted. */
    void onPermissionsGranted(PermissionRequest request);

    /** Critical permissions of the request are denied. */
    void onPermissionsDenied(PermissionRequest request, RuntimePermission[] deniedPermissions);

    /** Only non-critical permissions of the request are denied. */
    default void onPermissionsRejected(PermissionRequest request, RuntimePermission[] deniedPermissions) {
    }
}
