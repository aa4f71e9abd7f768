package com.garrobex.emailviews.utils.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import provider.AttachmentContract2;
import stubs.companion.Companion;
import stubs.device.PrintSpooler;

/** A message whose body is stored as text prints as its printable page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintSpooler.class, PrintSpooler.Engine.class})
public class PrintHelperTest {
    @Test
    public void aTextBodyPrintsItsPrintablePage() throws Exception {
        Activity viewer = Robolectric.buildActivity(Activity.class).setup().get();
        Context context = RuntimeEnvironment.getApplication();
        Companion.install(context);
        // a message whose body is stored as text (the stand-in serves it at the row's URI) and its sender
        ContentValues row = new ContentValues();
        row.put("subject", "Lunch on Friday");
        Uri message = context.getContentResolver().insert(AttachmentContract2.MessageUris.CONTENT_URI, row);
        ContentValues body = new ContentValues();
        body.put("message_id", Long.parseLong(message.getLastPathSegment()));
        body.put("text", "<p>Shall we meet at noon?</p>");
        context.getContentResolver().insert(AttachmentContract2.BodyProjection.CONTENT_URI, body);
        ContentValues from = new ContentValues();
        from.put("message_id", Long.parseLong(message.getLastPathSegment()));
        from.put("name", "Bob Jones");
        from.put("address", "bob@work.example");
        from.put("field_type", 0);
        context.getContentResolver().insert(AttachmentContract2.MessageContact.CONTENT_URI, from);

        PrintHelper.printFromIntent(new Intent("com.garrobex.intent.action.PIM_ACTION_PRINT", message), viewer);
        shadowOf(Looper.getMainLooper()).idle();

        PrintSpooler.Job job = PrintSpooler.jobs().get(0);
        assertEquals("Lunch on Friday", job.title);
        assertEquals("completed", job.state());
        String page = new String(Files.readAllBytes(job.file.toPath()));
        assertTrue(page, page.startsWith("<meta http-equiv=\"Content-Security-Policy\"") && page.contains("Shall we meet at noon?"));
    }
}
