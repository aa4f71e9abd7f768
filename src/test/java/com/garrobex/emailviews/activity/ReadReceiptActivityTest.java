package com.garrobex.emailviews.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import provider.AttachmentContract2;
import stubs.companion.Companion;

/** Read receipts: tracked messages are marked read through the messaging service, after asking when the sender wants a receipt. */
@RunWith(RobolectricTestRunner.class)
public class ReadReceiptActivityTest {

    private static long state(Context context, Uri message) {
        try (Cursor c = context.getContentResolver().query(message, new String[]{"state"}, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    private Uri insertUnread() {
        Companion.install(context);
        ContentValues row = new ContentValues();
        row.put("account_id", 1);
        row.put("subject", "Budget");
        row.put("state", 0x80L);
        return context.getContentResolver().insert(AttachmentContract2.MessageUris.CONTENT_URI, row);
    }

    private ReadReceiptActivity start(Bundle tracking) {
        return controller(tracking).setup().get();
    }

    private ActivityController<ReadReceiptActivity> controller(Bundle tracking) {
        ArrayList<Bundle> bundles = new ArrayList<>();
        bundles.add(tracking);
        Intent original = new Intent();
        original.putExtra("account_id", 1L);
        original.putParcelableArrayListExtra("com.garrobex.intent.extra.TRACKING_BUNDLES_LIST", bundles);
        Intent start = new Intent(context, ReadReceiptActivity.class).putExtra("original_intent", original);
        return Robolectric.buildActivity(ReadReceiptActivity.class, start);
    }

    private static void waitForFinish(ReadReceiptActivity activity) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + 5000;
        while (!activity.isFinishing() && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void marksTheTrackedMessageReadAndFinishes() throws Exception {
        Uri message = insertUnread();
        Bundle tracking = new Bundle();
        tracking.putString("entity_uri", message.toString());

        ReadReceiptActivity activity = start(tracking);
        waitForFinish(activity);
        assertTrue(activity.isFinishing());
        assertEquals(0x40L, state(context, message) & 0xC0L);
    }

    @Test
    public void asksBeforeAnsweringAReceiptRequest() throws Exception {
        Uri message = insertUnread();
        Bundle tracking = new Bundle();
        tracking.putString("entity_uri", message.toString());
        tracking.putBoolean("com.garrobex.intent.extra.REQUIRES_READ_RECEIPT_PROMPT", true);
        tracking.putString("sender", "carol@work.example");
        tracking.putString("subject", "Budget");

        ReadReceiptActivity activity = start(tracking);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ReadReceiptActivity")).getDialog();
        assertEquals("carol@work.example asked for a read receipt for \"Budget\". Send it?",
                ((TextView) dialog.findViewById(app.resources.IdsMain.readReceiptText)).getText().toString());
        assertEquals(0x80L, state(context, message) & 0xC0L);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForFinish(activity);
        assertTrue(activity.isFinishing());
        assertEquals(0x40L, state(context, message) & 0xC0L);
    }

    @Test
    public void aPromptLeftOpenWhileAwayIsAskedOnceOnReturn() throws Exception {
        Uri message = insertUnread();
        Bundle tracking = new Bundle();
        tracking.putString("entity_uri", message.toString());
        tracking.putBoolean("com.garrobex.intent.extra.REQUIRES_READ_RECEIPT_PROMPT", true);

        ActivityController<ReadReceiptActivity> controller = controller(tracking).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // the user leaves for another app and comes back with the prompt still open
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void aDeclinedReceiptIsWithdrawnAndAnAcceptedOneSent() throws Exception {
        Uri[] messages = {insertUnread(), insertUnread()};
        for (int i = 0; i < 2; i++) {
            ContentValues asks = new ContentValues();
            asks.put("state", 0x80L | 1L << 54);
            asks.put("sender_address", "carol@work.example");
            context.getContentResolver().update(messages[i], asks, null, null);
            Bundle tracking = new Bundle();
            tracking.putString("entity_uri", messages[i].toString());
            tracking.putBoolean("com.garrobex.intent.extra.REQUIRES_READ_RECEIPT_PROMPT", true);
            ReadReceiptActivity activity = start(tracking);
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ReadReceiptActivity"))
                    .getDialog()).getButton(i == 0 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            waitForFinish(activity);
        }

        try (Cursor sent = context.getContentResolver().query(Uri.parse("content://com.garrobex.message.provider/readreceipt"),
                new String[]{"message_uri"}, null, null, null)) {
            assertEquals(1, sent.getCount());
            sent.moveToFirst();
            assertEquals(messages[0].toString(), sent.getString(0));
        }
        assertEquals(0x40L, state(context, messages[1]) & (0xC0L | 1L << 54));
    }
}
