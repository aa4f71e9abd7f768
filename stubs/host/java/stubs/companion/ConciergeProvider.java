/*
 * Stand-in for the companion's concierge service (content://com.garrobex.concierge.service): the
 * permission checks answer from the runtime permissions the companion has actually been granted
 * (a check that may ask waits, on the caller's background thread, for the answer of the companion's
 * permission screen that the app started just before it: PermissionRequestActivity), and the module list names the companion and the modules stored in its "modules" table.
 */
package stubs.companion;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Binder;
import android.os.Bundle;

import java.util.ArrayList;

public class ConciergeProvider extends TableProvider {
    private static final String RESULT = "com.garrobex.extra.EXTRA_RESULT";
    /** How long a check waits for the permission screen's answer. */
    private static final long SCREEN_WAIT_MS = 20000;
    private static final Object ANSWERS = new Object();
    /** Permission screens started and not answered yet. */
    private static int screens;

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        switch (method) {
            case "com.garrobex.concierge.CHECK_PERMISSIONS":
            case "com.garrobex.concierge.ACTION_CHECK_PERMISSIONS_DO_NOT_REQUEST":
                boolean granted = method.endsWith("DO_NOT_REQUEST") ? granted() : grantedOnScreen();
                result.putBoolean(RESULT, granted);
                result.putBinder("binder", new Binder());
                PendingIntent callback = extras == null ? null
                        : extras.getParcelable("com.garrobex.concierge.BUNDLE_PENDING_INTENT");
                if (callback != null) {
                    try {
                        callback.send(getContext(), 0, new Intent().putExtra(RESULT, granted));
                    } catch (PendingIntent.CanceledException e) {
                        // the caller went away
                    }
                }
                return result;
            case "getModuleList":
                return moduleList();
            default:
                return super.call(method, arg, extras);
        }
    }

    /** The app started the permission screen (Companion sees the start). */
    static void screenStarted() {
        synchronized (ANSWERS) {
            screens++;
        }
    }

    /** The permission screen answered the user's choice. */
    static void answered() {
        synchronized (ANSWERS) {
            screens = 0;
            ANSWERS.notifyAll();
        }
    }

    private boolean grantedOnScreen() {
        long end = System.currentTimeMillis() + SCREEN_WAIT_MS;
        synchronized (ANSWERS) {
            while (!granted() && screens > 0 && System.currentTimeMillis() < end) {
                try {
                    ANSWERS.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return granted();
    }

    private boolean granted() {
        for (String permission : Companion.PERMISSIONS) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private Bundle moduleList() {
        Bundle result = new Bundle();
        PackageInfo info;
        try {
            info = getContext().getPackageManager().getPackageInfo(Companion.PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        String id = "com.garrobex:infrastructure:" + info.versionName;
        ArrayList<String> modules = new ArrayList<>();
        ensure("modules", new String[]{"module"});
        try (Cursor c = db.query("modules", new String[]{"module"}, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                modules.add(c.getString(0));
            }
        }
        result.putString("createdDate", String.valueOf(info.lastUpdateTime));
        result.putString("commonInfrastructure", id);
        result.putString(id + ".package", Companion.PACKAGE);
        result.putString(id + ".public-name", String.valueOf(getContext().getPackageManager()
                .getApplicationLabel(info.applicationInfo)));
        result.putStringArrayList(id + ".modules", modules);
        return result;
    }
}
