/*
 * Resolves drawables and resource IDs, either from another installed package or from this app's
 * own resources. Lookup failures do not propagate. The badge and drawable lookups return null, and
 * getResourceId returns -1 when the package cannot be read.
 */
package app.bootstrap;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;

import app.log.Logger;

public class ResourceUtils {
    /*
       Looks up the badge layer by the infrastructure package's identifier first, and falls back
       to the identifier from this app's own resources.
    */
    public static Drawable getBadgeDrawable(Context context, LayerDrawable layerDrawable) {
        // Both lookup failures are swallowed, so the result is null when neither package yields
        // the layer.
        Drawable badge = null;
        try {
            String infraPkgName = "com.garrobex.infrastructure";
            android.content.pm.PackageManager pkgManager = context.getPackageManager();
            android.content.res.Resources res = pkgManager.getResourcesForApplication(infraPkgName);
            int badgeResId = res.getIdentifier("bbtheme_id_icon_badge", "id", infraPkgName);
            badge = layerDrawable.findDrawableByLayerId(badgeResId);
        } catch (android.content.res.Resources.NotFoundException | android.content.pm.PackageManager.NameNotFoundException e) {
        }
        // The local lookup runs only when the infrastructure package is missing or yields no badge
        // layer.
        if (badge == null) {
            try {
                android.content.res.Resources res = context.getResources();
                int badgeResId = res.getIdentifier("bbtheme_id_icon_badge", "id", context.getPackageName());
                badge = layerDrawable.findDrawableByLayerId(badgeResId);
            } catch (android.content.res.Resources.NotFoundException e) {
            }
        }
        return badge;
    }

    public static Drawable getPackageDrawable(Context context, String drawablePkgName, int drawableId) {
        // An empty package name or a drawable ID of -1 returns null without asking PackageManager.
        if (!TextUtils.isEmpty(drawablePkgName) && drawableId != -1) {
            try {
                PackageManager packageManager = context.getPackageManager();
                return packageManager.getDrawable(
                        drawablePkgName,
                        drawableId,
                        packageManager
                                .getApplicationInfo(drawablePkgName, PackageManager.GET_META_DATA));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("ResourceUtils", e, "Drawable not found: %s:%d", drawablePkgName, drawableId);
            }
        }
        return null;
    }

    public static int getResourceId(Context context, String packageName, String resourceName) {
        int id = -1;
        // Empty inputs skip the lookup and return -1; a package that is not installed is logged
        // and also returns -1.
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(resourceName)) {
            try {
                PackageManager packageManager = context.getPackageManager();
                Resources res = packageManager.getResourcesForApplication(packageName);
                // The fully qualified form needs the type inside resourceName. For example,
                // package "p" with "drawable/icon" looks up "p:drawable/icon". If that name is not
                // found, getIdentifier returns 0, not -1.
                id = res.getIdentifier(packageName + ":" + resourceName, null, null);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("ResourceUtils", e, "Resource not found: %s:%s", packageName, resourceName);
            }
        }

        return id;
    }
}
