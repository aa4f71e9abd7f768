package com.garrobex.widget.smartintentchooser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import app.launcher.LauncherItem;

import com.garrobex.profile.ProfileValue;

/**
 * An app (activity) of this profile that handles the chooser's intent.
 */
class ResolveInfoTarget implements LauncherItem {
    private final ResolveInfo resolveInfo;
    private final Intent intent;

    ResolveInfoTarget(ResolveInfo resolveInfo, Intent intent) {
        this.resolveInfo = resolveInfo;
        this.intent = intent;
    }

    @Override
    public String getPackageName() {
        return resolveInfo.activityInfo.packageName;
    }

    @Override
    public CharSequence getTitle(Context context) {
        return resolveInfo.loadLabel(context.getPackageManager());
    }

    @Override
    public CharSequence getDescription(Context context) {
        return null;
    }

    @Override
    public ProfileValue getProfileValue() {
        return null;
    }

    @Override
    public Drawable getIcon(Context context) {
        return resolveInfo.loadIcon(context.getPackageManager());
    }

    @Override
    public Drawable getIconForState(Context context, boolean pressed) {
        return getIcon(context);
    }

    /**
     * The chooser's intent sent to this app's activity.
     */
    @Override
    public Intent getIntent() {
        Intent out = new Intent(intent);
        out.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
        return out;
    }

    /**
     * Does nothing, as for the other targets; the intent is available from getIntent.
     */
    @Override
    public void launch(Context context, Intent extras) {
    }

    @Override
    public int getBadgeCount(Context context) {
        return 0;
    }
}
