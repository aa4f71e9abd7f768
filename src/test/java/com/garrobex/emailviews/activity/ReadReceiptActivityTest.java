package com.garrobex.emailviews.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import provider.AttachmentContract2;
import stubs.companion.Companion;

/** Read receipts: a tracked message that needs no prompt is marked read through the messaging service, then the activity ends. */
@RunWith(RobolectricTestRunner.class)
public class ReadReceiptActivityTest {

    private static long state(Context context, Uri message) {
        try (Cursor c = context.getContentResolver().query(message, new String[]{"state"}, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void marksTheTrackedMessageReadAndFinishes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Companion.install(context);
        ContentValues row = new ContentValues();
        row.put("account_id", 1);
        row.put("subject", "Budget");
        row.put("state", 0x80L);
        Uri message = context.getContentResolver().insert(AttachmentContract2.MessageUris.CONTENT_URI, row);

        Bundle tracking = new Bundle();
        tracking.putString("entity_uri", message.toString());
        ArrayList<Bundle> bundles = new ArrayList<>();
        bundles.add(tracking);
        Intent original = new Intent();
        original.putExtra("account_id", 1L);
        original.putParcelableArrayListExtra("com.garrobex.intent.extra.TRACKING_BUNDLES_LIST", bundles);
        Intent start = new Intent(context, ReadReceiptActivity.class).putExtra("original_intent", original);

        ReadReceiptActivity activity = Robolectric.buildActivity(ReadReceiptActivity.class, start).setup().get();
        long end = SystemClock.uptimeMillis() + 5000;
        while (!activity.isFinishing() && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(activity.isFinishing());
        assertEquals(0x40L, state(context, message) & 0xC0L);
    }
}
