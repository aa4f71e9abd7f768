package com.garrobex.hub.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import data.query.ContentQueryBuilder;

/** Mark prior read: after the prompt, the request goes to the one service of each item type. */
@RunWith(RobolectricTestRunner.class)
public class PriorIntentActivityTest {

    @Test
    public void continueSendsTheRequestToTheServiceOfTheType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String action = "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_PRIOR_READ";
        String type = "vnd.android.cursor.item/vnd.bb.email-message";
        ComponentName service = new ComponentName("com.garrobex.infrastructure", "com.garrobex.email.service.EmailIntentService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        IntentFilter filter = new IntentFilter(action);
        filter.addDataType(type);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, filter);

        Intent prior = new Intent(app, PriorIntentActivity.class).setAction(action)
                .putStringArrayListExtra("prior_mimetype_list", new ArrayList<>(Arrays.asList(type)))
                .putExtra("prior_content_query", new ContentQueryBuilder()
                        .setUri(Uri.parse("content://com.garrobex.datagraph.provider/entity")).build())
                .putExtra("header_date", 1765000000000L);
        PriorIntentActivity activity = Robolectric.buildActivity(PriorIntentActivity.class, prior).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(service, sent.getComponent());
        assertEquals(action, sent.getAction());
        assertEquals(1765000000000L, sent.getLongExtra("header_date", -1));
    }
}
