/*
 * Declares what a launchable entry supplies: its package name, profile value and intent; title,
 * description, icons and badge count that are looked up through a Context; and a launch call that
 * takes extra intent data.
 */
package app.launcher;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.garrobex.profile.ProfileValue;

public interface LauncherItem {

    String getPackageName();

    CharSequence getTitle(Context context);

    CharSequence getDescription(Context context);

    ProfileValue getProfileValue();

    Drawable getIcon(Context context);

    Drawable getIconForState(Context context, boolean enabled);

    Intent getIntent();

    void launch(Context context, Intent extras);

    int getBadgeCount(Context context);
}
