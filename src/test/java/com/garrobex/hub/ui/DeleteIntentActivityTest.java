package com.garrobex.hub.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.garrobex.hub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.compose.PermissionConfig;
import stubs.companion.Companion;

/** Delete: the prompt asks where to delete, then the request goes to the service the item names. */
@RunWith(RobolectricTestRunner.class)
public class DeleteIntentActivityTest {

    @Test
    public void promptThenTheCompanionDeletesTheMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_SMS, Manifest.permission.WRITE_CALENDAR);
        shadowOf(app).grantPermissions(PermissionConfig.permissionNames);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Uri messages = Uri.parse("content://com.garrobex.message.provider/message");
        ContentValues row = new ContentValues();
        row.put("account_key", 1);
        row.put("subject", "Lunch");
        Uri message = app.getContentResolver().insert(messages, row);

        Intent delete = new Intent(app, DeleteIntentActivity.class)
                .setAction("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE").setData(message)
                .putExtra("target_delete_package", "com.garrobex.infrastructure")
                .putExtra("target_delete_service", "com.garrobex.email.service.EmailIntentService");
        Robolectric.buildActivity(DeleteIntentActivity.class, delete).setup();
        AlertDialog prompt = null;
        for (int i = 0; i < 100 && prompt == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        assertNotNull(prompt);
        prompt.findViewById(R.id.btn_delete_from_hub_and_server).performClick();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        try (Cursor c = app.getContentResolver().query(messages, new String[]{"_id"}, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
