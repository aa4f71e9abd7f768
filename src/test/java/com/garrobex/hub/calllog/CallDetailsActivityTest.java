package com.garrobex.hub.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.garrobex.common.ui.list.ListHost;
import com.garrobex.hub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.compose.PermissionConfig;
import app.list.item.StandardListItemHandlerTest;
import stubs.companion.Companion;

/** Call details, opened from the group's row: the caller's header and the group's calls, from the companion's data graph. */
@RunWith(RobolectricTestRunner.class)
public class CallDetailsActivityTest {

    private static void insert(Application app, String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        app.getContentResolver().insert(Uri.parse("content://com.garrobex.datagraph.provider/" + table), values);
    }

    /** The permissions the app's screens check for before they open (PermissionUtils.ensurePermissions). */
    public static void grantEssentialPermissions(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_SMS, Manifest.permission.WRITE_CALENDAR, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app).grantPermissions(PermissionConfig.permissionNames);
    }

    /** Opens the details of Bob's call group, whose one call has the given extra columns. */
    private static CallDetailsActivity openBobsCallGroup(Application app, Object... callColumns) throws Exception {
        Companion.install(app);
        grantEssentialPermissions(app);
        String group = "content://call_log/calls/group/1";
        insert(app, "entity", "account_id", 1, "mime_type", "vnd.android.cursor.dir/vnd.blackberry.callGroup",
                "duid", 10, "uri", group, "primary_text", "Bob", "secondary_text", "555-0100", "timestamp", 1765000000000L, "state", 128);
        insert(app, "link", "from_entity_uri", "content://call_log/calls/7", "to_entity_uri", group, "link_type", 0);
        Object[] call = {"account_id", 1, "mime_type", "vnd.android.cursor.item/calls", "duid", 7,
                "uri", "content://call_log/calls/7", "primary_text", "Bob", "secondary_text", "555-0100", "timestamp", 1765000000000L, "state", 0};
        Object[] columns = java.util.Arrays.copyOf(call, call.length + callColumns.length);
        System.arraycopy(callColumns, 0, columns, call.length, callColumns.length);
        insert(app, "entity_w_sep", columns);

        // A tap on the group's row in the hub (ItemListUIDelegate.onItemLoaded): a view of the group
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(group),
                "vnd.android.cursor.dir/vnd.blackberry.callGroup").putExtra("account_id", 1L);
        assertEquals(CallDetailsActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        CallDetailsActivity activity = Robolectric.buildActivity(CallDetailsActivity.class, open).setup().get();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void showsTheCallerAndTheCallsOfTheGroup() throws Exception {
        CallDetailsActivity activity = openBobsCallGroup(RuntimeEnvironment.getApplication());

        assertFalse(activity.isFinishing());
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.text_1)).getText().toString());
        // the list fragment's controller: the call history rows
        assertEquals(1, ((ListHost) activity.getSearchListener(R.id.listFragment)).getAdapter().getCount());
        // a call's row: the number, then the caller's name
        assertEquals("555-0100", ((TextView) activity.findViewById(R.id.primary_text)).getText().toString());
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.secondary_text)).getText().toString());
    }

    /** On a dual-SIM device a call's row names its SIM in the SIM's own colour. */
    @Test
    public void aCallShowsItsSimInTheSimsColour() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandardListItemHandlerTest.installTwoSims(app);
        CallDetailsActivity activity = openBobsCallGroup(app, "system_extras", "{\"subscription_id\":\"1\"}");

        TextView sim = activity.findViewById(R.id.sim_name);
        assertEquals("Work SIM", sim.getText().toString());
        assertEquals(0xFF2E7D32, sim.getCurrentTextColor());
    }
}
