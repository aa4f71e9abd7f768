/*
 * Stand-in for the companion's com.garrobex.pim.providers.SystemStateIntentService: hides and shows
 * again (com.garrobex.action.Hide / UnHide, extra "uris") the data graph's items that the URIs name,
 * by clearing or setting their system_state bit 4, the bit the hub's lists show items by; snoozes
 * (com.garrobex.action.Snooze, extra "snooze_uri") and unsnoozes (UnSnooze) the item its data URI
 * names: snoozed, it is hidden, marked with bit 1 (SnoozeUtils.isUnsnoozeState) and keeps its snooze
 * in system_extras (read by SnoozeStatusPresenter); unsnoozed, it shows again.
 */
package stubs.companion;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemStateIntentService extends Service {
    private static final long VISIBLE = 4L;
    private static final long SNOOZED = 1L;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getData() != null && ("com.garrobex.action.Snooze".equals(intent.getAction())
                || "com.garrobex.action.UnSnooze".equals(intent.getAction()))) {
            snooze(intent.getData().toString(), intent.getStringExtra("snooze_uri"));
            return START_NOT_STICKY;
        }
        String[] uris = intent == null ? null : intent.getStringArrayExtra("uris");
        boolean hide = intent != null && "com.garrobex.action.Hide".equals(intent.getAction());
        if (uris == null || (!hide && !"com.garrobex.action.UnHide".equals(intent.getAction()))) {
            return START_NOT_STICKY;
        }
        ContentValues values = new ContentValues();
        values.put("system_state", hide ? "system_state & ~" + VISIBLE : "system_state | " + VISIBLE);
        for (String uri : uris) {
            for (String table : new String[]{"entity_w_sep", "linked_entity"}) {
                getContentResolver().update(Uri.parse("content://com.garrobex.datagraph.provider/" + table),
                        values, "uri = ?", new String[]{uri});
            }
        }
        return START_NOT_STICKY;
    }

    private void snooze(String uri, String snoozeUri) {
        ContentValues values = new ContentValues();
        if (snoozeUri != null) {
            values.put("system_state", "(system_state & ~" + VISIBLE + ") | " + SNOOZED);
            try {
                values.put("system_extras", new JSONObject().put("snooze_uri", snoozeUri).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        } else {
            values.put("system_state", "(system_state & ~" + SNOOZED + ") | " + VISIBLE);
        }
        for (String table : new String[]{"entity_w_sep", "linked_entity"}) {
            getContentResolver().update(Uri.parse("content://com.garrobex.datagraph.provider/" + table),
                    values, "uri = ?", new String[]{uri});
        }
    }
}
