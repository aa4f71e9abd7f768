/*
 * Stand-in for the device's app info screen (the Settings app's, com.android.settings), which
 * Robolectric lacks: the activity that takes android.settings.APPLICATION_DETAILS_SETTINGS with a
 * package:NAME address, and android.settings.MANAGE_APPLICATIONS_SETTINGS, as the app's settings
 * prompt opens it (PermissionUtils.openAppSettings). Its screen shows the package it is given (its
 * label and name), or with none given the installed packages. The start driver installs and runs it.
 */
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AppInfo extends Activity {
    /** The Settings app's app info screen. */
    public static final ComponentName SCREEN = new ComponentName("com.android.settings",
            "com.android.settings.applications.InstalledAppDetails");

    /** Puts the screen on the Robolectric device, taking both settings actions. */
    public static void install(Context context) {
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(SCREEN);
        IntentFilter details = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        details.addCategory(Intent.CATEGORY_DEFAULT);
        details.addDataScheme("package");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(SCREEN, details);
        IntentFilter apps = new IntentFilter(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
        apps.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(SCREEN, apps);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("App info");
        screen.addView(title);
        PackageManager pm = getPackageManager();
        List<String> packages = new ArrayList<>();
        if (getIntent().getData() != null) {
            packages.add(getIntent().getData().getSchemeSpecificPart());
        } else {
            for (PackageInfo info : pm.getInstalledPackages(0)) {
                packages.add(info.packageName);
            }
        }
        for (String name : packages) {
            TextView app = new TextView(this);
            try {
                CharSequence label = pm.getApplicationLabel(pm.getApplicationInfo(name, 0));
                app.setText(label.toString().equals(name) ? name : label + "\n" + name);
            } catch (PackageManager.NameNotFoundException e) {
                app.setText(name + "\nnot installed");
            }
            screen.addView(app);
        }
        setContentView(screen);
    }
}
