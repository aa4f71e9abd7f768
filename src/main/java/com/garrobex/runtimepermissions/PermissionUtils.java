/*
 * Static helpers for permission lists and grant results: mapping RuntimePermission lists to their
 * names, finding a permission by name, checking that a grant-result array is non-empty and fully
 * granted, and opening the system app settings with a fallback.
 */
package com.garrobex.runtimepermissions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.google.common.base.Preconditions;

import java.util.List;

abstract class PermissionUtils {

    /**
     * Keeps list order, so index i of the result names permissions.get(i); a null list throws.
     */
    static String[] toPermissionNames(List<RuntimePermission> permissions) {
        Preconditions.checkNotNull(permissions);

        int size = permissions.size();
        String[] permissionNames = new String[size];

        for (int i = 0; i < size; i++) {
            permissionNames[i] = permissions.get(i).getPermissionName();
        }

        return permissionNames;
    }

    /**
     * Linear search by exact name; returns the first match, or null when none matches.
     */
    static RuntimePermission findPermission(List<RuntimePermission> permissions, String permissionName) {
        Preconditions.checkNotNull(permissions);
        Preconditions.checkNotNull(permissionName);

        for (int i = 0; i < permissions.size(); i++) {
            RuntimePermission permission = permissions.get(i);
            if (permission.getPermissionName().equals(permissionName)) {
                return permission;
            }
        }

        return null;
    }

    /**
     * Opens the app details screen for the given data URI; if no activity handles that intent,
     * falls back to the general application list.
     */
    static void openAppSettings(Uri data, Context context) {
        Preconditions.checkNotNull(context);

        try {
            // "android.settings.APPLICATION_DETAILS_SETTINGS" launches android app details settings
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", data);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Fall back to the list of applications
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    static boolean allGranted(int[] grantResults) {
        Preconditions.checkNotNull(grantResults);

        // An empty array is treated as not granted rather than vacuously true; e.g. [0, 0] gives
        // true and [0, -1] gives false.
        if (grantResults.length < 1)
            return false;

        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
