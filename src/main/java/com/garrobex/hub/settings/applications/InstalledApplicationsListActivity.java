package com.garrobex.hub.settings.applications;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.garrobex.hub.R;

import java.util.TreeSet;

/**
 * Lists the launchable apps installed on the device; picking one adds it to the hub as a
 * "generic" account (InstalledAppsAdapter asks for its category, then tells the companion).
 * Started from Settings > Accounts > add a third-party app account.
 */
public class InstalledApplicationsListActivity extends FragmentActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installed_applications_list);

        final PackageManager pm = getPackageManager();
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final TreeSet<AppListItem> items = new TreeSet<>();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            items.add(new AppListItem(info.activityInfo.packageName, info.loadLabel(pm), info.loadIcon(pm)));
        }
        ((ListView) findViewById(R.id.list)).setAdapter(new InstalledAppsAdapter(this, items));
    }
}
