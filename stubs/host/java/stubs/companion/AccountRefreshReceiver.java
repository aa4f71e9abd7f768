/*
 * Stand-in for the companion's com.garrobex.bbsis.receiver.AccountRefreshReceiver, which the app's
 * Settings look for (AccountsPreferenceFragment offers the app-account entry only when it resolves)
 * and to which the installed-apps list sends com.garrobex.bbsis.ACTION_ADD_GENERIC_PACKAGE (permission
 * com.garrobex.pim.permission.INTERNAL, extras EXTRA_PACKAGE_NAME, EXTRA_APP_CATEGORY): adds the app
 * as an account of the store, named by the app's label, whose type is its package (the name the
 * app's removal request sends back), shown in the hub (capability 0x40000000, which the hub's account
 * list selects), which the user may remove (0x400000000000, which Settings offers removal for) and
 * turn off (0x40000000000, which Settings offers the Enabled switch for).
 */
package stubs.companion;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import provider.AccountContract;

public class AccountRefreshReceiver extends BroadcastReceiver {
    static final String NAME = "com.garrobex.bbsis.receiver.AccountRefreshReceiver";
    private static final String ADD = "com.garrobex.bbsis.ACTION_ADD_GENERIC_PACKAGE";
    private static final long IN_HUB = 0x40000000L;
    private static final long REMOVABLE = 0x400000000000L;
    private static final long DISABLEABLE = 0x40000000000L;

    static IntentFilter filter() {
        return new IntentFilter(ADD);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getStringExtra("EXTRA_PACKAGE_NAME");
        PackageManager pm = context.getPackageManager();
        String label;
        try {
            label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        ContentValues account = new ContentValues();
        account.put("display_name", label);
        account.put("name", label);
        account.put("application_name", label);
        account.put("type", packageName);
        account.put("package_name", packageName);
        account.put("status", 0);
        account.put("capabilities", IN_HUB | REMOVABLE | DISABLEABLE);
        context.getContentResolver().insert(AccountContract.AccountColumns.CONTENT_URI, account);
    }
}
