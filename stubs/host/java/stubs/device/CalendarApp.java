/*
 * Stand-in for the device's Calendar app (com.garrobex.calendar), which cannot be had here: the
 * installed package with its launcher activity (com.garrobex.calendar.AllInOneActivity), which the
 * app's calendar permission prompt starts through the package's launch intent (Grant), so that
 * Calendar asks for its permissions. Its screen names the app and asks for the calendar
 * permissions not granted yet; the start driver runs it.
 */
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class CalendarApp {
    /** Calendar's launcher activity. */
    public static final ComponentName MAIN = new ComponentName("com.garrobex.calendar",
            "com.garrobex.calendar.AllInOneActivity");
    private static final String[] PERMISSIONS = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    private CalendarApp() {
    }

    /** Installs the package and its launcher activity on the Robolectric device. */
    public static void install(Context context) {
        PackageInfo info = new PackageInfo();
        info.packageName = MAIN.getPackageName();
        info.requestedPermissions = PERMISSIONS;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = MAIN.getPackageName();
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        info.applicationInfo.nonLocalizedLabel = "Calendar";
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(MAIN);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(MAIN, launcher);
    }

    /** Calendar's main screen: it asks for the calendar permissions it does not hold. */
    public static class MainActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView name = new TextView(this);
            name.setText("Calendar");
            setContentView(name);
            List<String> missing = new ArrayList<>();
            for (String permission : PERMISSIONS) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (!missing.isEmpty()) {
                requestPermissions(missing.toArray(new String[0]), 1);
            }
        }
    }
}
