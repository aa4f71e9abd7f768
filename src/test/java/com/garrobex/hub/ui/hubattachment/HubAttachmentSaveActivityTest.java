package com.garrobex.hub.ui.hubattachment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.companion.Companion;

/** Saving an attachment: the document picker is asked for a place, and the attachment's bytes land there. */
@RunWith(RobolectricTestRunner.class)
public class HubAttachmentSaveActivityTest {

    @Test
    public void copiesTheAttachmentIntoThePickedDocument() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Companion.install(context);
        Uri attachment = Uri.parse("content://com.garrobex.attachment.provider/1/report.txt/RAW");
        try (OutputStream out = context.getContentResolver().openOutputStream(attachment)) {
            out.write("quarterly numbers".getBytes(StandardCharsets.UTF_8));
        }
        Intent start = new Intent(context, HubAttachmentSaveActivity.class).setType("text/plain")
                .putExtra(Intent.EXTRA_TITLE, "report.txt").putExtra(Intent.EXTRA_STREAM, attachment.toString());

        ActivityController<HubAttachmentSaveActivity> controller = Robolectric.buildActivity(HubAttachmentSaveActivity.class, start).setup();
        Intent picker = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("report.txt", picker.getStringExtra(Intent.EXTRA_TITLE));

        File target = new File(context.getCacheDir(), "saved.txt");
        controller.get().onActivityResult(5000, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));

        assertEquals("quarterly numbers", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }
}
