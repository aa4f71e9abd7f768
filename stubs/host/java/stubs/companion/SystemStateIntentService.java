/*
 * Stand-in for the companion's com.garrobex.pim.providers.SystemStateIntentService: hides and shows
 * again (com.garrobex.action.Hide / UnHide, extra "uris") the data graph's items that the URIs name,
 * by clearing or setting their system_state bit 4, the bit the hub's lists show items by.
 */
package stubs.companion;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

public class SystemStateIntentService extends Service {
    private static final long VISIBLE = 4L;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String[] uris = intent == null ? null : intent.getStringArrayExtra("uris");
        boolean hide = intent != null && "com.garrobex.action.Hide".equals(intent.getAction());
        if (uris == null || (!hide && !"com.garrobex.action.UnHide".equals(intent.getAction()))) {
            return START_NOT_STICKY;
        }
        ContentValues values = new ContentValues();
        values.put("system_state", hide ? "system_state & ~" + VISIBLE : "system_state | " + VISIBLE);
        for (String uri : uris) {
            for (String table : new String[]{"entity", "entity_w_sep", "linked_entity"}) {
                getContentResolver().update(Uri.parse("content://com.garrobex.datagraph.provider/" + table),
                        values, "uri = ?", new String[]{uri});
            }
        }
        return START_NOT_STICKY;
    }
}
