package com.garrobex.hub.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.garrobex.hub.R;
import com.garrobex.hub.calllog.CallDetailsActivityTest;
import com.garrobex.widget.listview.BBListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import attachmentlist.AttachmentAdapter;
import provider.AttachmentContract2;
import stubs.companion.Companion;

/** The attachment browser over the companion's attachments: picked for compose, saved, shared. */
@RunWith(RobolectricTestRunner.class)
public class HubAttachmentViewActivityTest {

    /** Two downloaded attachments of account 1: beach.txt (newer, row 0) and report.txt (row 1). */
    private static Application attachments() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        CallDetailsActivityTest.grantEssentialPermissions(app);
        String[] names = {"report.txt", "beach.txt"};
        for (int i = 0; i < names.length; i++) {
            Uri file = Uri.parse("content://com.garrobex.attachment.provider/1/" + names[i] + "/RAW");
            try (OutputStream out = app.getContentResolver().openOutputStream(file)) {
                out.write(("text of " + names[i]).getBytes(StandardCharsets.UTF_8));
            }
            ContentValues row = new ContentValues();
            row.put("message_id", i + 1);
            row.put("account_id", 1L);
            row.put("name", names[i]);
            row.put("mime_type", "text/plain");
            row.put("uri", file.toString());
            row.put("state", 3);
            row.put("flags", 0);
            row.put("message_timestamp", 1765872000000L + i);
            app.getContentResolver().insert(AttachmentContract2.AttachmentColumns.CONTENT_URI, row);
        }
        return app;
    }

    private static AttachmentAdapter adapter(Activity activity) {
        ShadowLooper.idleMainLooper();
        return (AttachmentAdapter) ((BBListView) activity.findViewById(R.id.hubattachment_recyclerview)).getAdapter();
    }

    @Test
    public void attachFromHubReturnsTheSelectedAttachment() throws Exception {
        Application app = attachments();
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setClass(app, HubAttachmentViewActivity.class);
        HubAttachmentViewActivity activity = Robolectric.buildActivity(HubAttachmentViewActivity.class, pick).setup().get();
        AttachmentAdapter adapter = adapter(activity);
        assertEquals(2, adapter.getItemCount());

        adapter.toggleSelection(1);
        shadowOf(activity).clickMenuItem(R.id.hubattachment_select);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("content://com.garrobex.attachment.provider/1/report.txt/RAW",
                shadowOf(activity).getResultIntent().getClipData().getItemAt(0).getUri().toString());
    }

    @Test
    public void savesOneAttachmentAndSharesAnother() throws Exception {
        Application app = attachments();
        HubAttachmentViewActivity activity = Robolectric.buildActivity(HubAttachmentViewActivity.class,
                new Intent(app, HubAttachmentViewActivity.class)).setup().get();
        AttachmentAdapter adapter = adapter(activity);

        adapter.toggleSelection(1);
        shadowOf(activity).clickMenuItem(R.id.hubattachment_save);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        File target = new File(app.getCacheDir(), "saved.txt");
        activity.onActivityResult(5000, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        for (int i = 0; i < 50 && !target.exists(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("text of report.txt", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

        adapter.clearSelection();
        adapter.toggleSelection(0);
        shadowOf(activity).clickMenuItem(R.id.hubattachment_share);
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(Uri.parse("content://com.garrobex.attachment.provider/1/beach.txt/RAW"),
                shared.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
