package com.garrobex.attachmentviews.ui.attachment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.hub.R;
import com.garrobex.message.service.MessageAttachmentValue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Attachments in compose: a picked file becomes a row of the editable list; app-private files are refused. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentListViewTest {

    @Test
    public void pickedFileIsListedAndPrivateFileRefused() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttachmentListView list = new AttachmentListView(activity, null);
        list.setEditable(true);
        activity.setContentView(list, new ViewGroup.LayoutParams(1080, 1920));

        File shared = new File(Environment.getExternalStorageDirectory(), "minutes.txt");
        shared.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shared)) {
            out.write("The minutes".getBytes());
        }
        list.addAttachment(Uri.fromFile(shared));
        File secret = new File(activity.getFilesDir(), "secret.txt");
        try (FileOutputStream out = new FileOutputStream(secret)) {
            out.write("no".getBytes());
        }
        list.addAttachment(Uri.fromFile(secret));
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        assertEquals(1, list.getAttachmentCount());
        assertEquals("text/plain", list.getAttachments().get(0).mimeType);
        assertEquals(11L, list.getAttachments().get(0).size);
        assertEquals("minutes.txt", ((TextView) list.getChildAt(0).findViewById(R.id.attachment_name)).getText().toString());
    }

    @Test
    public void fragmentAddedWithAttachmentsInItsArgumentsListsThem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MessageAttachmentValue minutes = new MessageAttachmentValue();
        minutes.name = "minutes.txt";
        minutes.mimeType = "text/plain";
        ArrayList<MessageAttachmentValue> entries = new ArrayList<>();
        entries.add(minutes);
        Bundle arguments = new Bundle();
        arguments.putParcelableArrayList("AttachmentEntries", entries);
        AttachmentListViewFragment fragment = new AttachmentListViewFragment();
        fragment.setArguments(arguments);
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        assertEquals(1, fragment.getAttachmentListView().getAttachmentCount());
    }
}
