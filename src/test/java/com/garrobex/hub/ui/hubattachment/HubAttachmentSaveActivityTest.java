package com.garrobex.hub.ui.hubattachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.companion.Companion;

/** Saving an attachment: the document picker is asked for a place, and the attachment's bytes land there. */
@RunWith(RobolectricTestRunner.class)
public class HubAttachmentSaveActivityTest {

    /** The copy's background task runs at once, so each case reads the document right after. */
    @Before
    public void runBackgroundTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void restoreBackgroundTasks() {
        ShadowPausedAsyncTask.reset();
    }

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

    @Test
    public void thePickerIsAskedForOnceWhenItsAnswerRestartsTheScreen() {
        Context context = RuntimeEnvironment.getApplication();
        Intent start = new Intent(context, HubAttachmentSaveActivity.class).setType("text/plain")
                .putExtra(Intent.EXTRA_TITLE, "report.txt").putExtra(Intent.EXTRA_STREAM, "content://com.garrobex.attachment.provider/1/report.txt/RAW");
        ActivityController<HubAttachmentSaveActivity> controller = Robolectric.buildActivity(HubAttachmentSaveActivity.class, start).setup();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(controller.get()).getNextStartedActivityForResult().intent.getAction());

        // the picker covers the screen, and its answer starts the screen again before the result
        controller.pause().stop().restart().start();
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    @Test
    public void readsAWebAttachmentOffTheMainThread() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/agenda.txt", exchange -> {
            byte[] body = "monday agenda".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent start = new Intent(context, HubAttachmentSaveActivity.class).setType("text/plain").putExtra(Intent.EXTRA_TITLE, "agenda.txt")
                    .putExtra(Intent.EXTRA_STREAM, "http://127.0.0.1:" + server.getAddress().getPort() + "/agenda.txt");
            HubAttachmentSaveActivity activity = Robolectric.buildActivity(HubAttachmentSaveActivity.class, start).setup().get();
            File target = new File(context.getCacheDir(), "agenda.txt");
            activity.onActivityResult(5000, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));

            // The main thread only hands the copy on; a worker thread reads the address.
            Thread worker = new Thread(background.get(0));
            worker.start();
            worker.join();
            assertEquals("monday agenda", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        } finally {
            server.stop(0);
        }
    }
}
