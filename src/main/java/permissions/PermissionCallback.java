package permissions;

import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.RuntimePermission;

/**
 * Told how a runtime-permission request ended. Essential (critical) permissions that stay denied
 * block the work the request was made for; optional ones only limit it.
 */
public interface PermissionCallback {
    void onPermissionGranted(PermissionRequest permissionRequest);

    void onEssentialPermissionDenied(PermissionRequest permissionRequest, RuntimePermission[] runtimePermissions);

    void onOptionalPermissionDenied(PermissionRequest permissionRequest, RuntimePermission[] runtimePermissions);
}
