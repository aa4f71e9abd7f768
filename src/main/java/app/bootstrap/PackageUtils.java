/*
 * Two checks on another package's install state through the platform PackageManager; either one
 * returns false instead of throwing when the package is not installed.
 */
package app.bootstrap;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PackageUtils {
    public static boolean isPackageEnabled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo packageInfo = packageManager.getApplicationInfo(packageName, 0);
            // False both when the package is not installed and when it is installed but disabled.
            return packageInfo != null && packageInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
