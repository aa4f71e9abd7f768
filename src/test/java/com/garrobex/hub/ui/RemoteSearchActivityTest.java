package com.garrobex.hub.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.garrobex.common.ui.list.ListHost;
import com.garrobex.emailviews.activity.SwipeableEmailActivity;
import com.garrobex.hub.R;
import com.garrobex.hub.calllog.CallDetailsActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import provider.AttachmentContract2;
import stubs.companion.Companion;

/** The search results' launch item opens the remote search, which lists the server's matches; a match opens in the message view. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSearchActivityTest {

    @Test
    public void launchItemSearchesTheAccountOnTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        CallDetailsActivityTest.grantEssentialPermissions(app);
        String[] subjects = {"Lunch on Friday", "Budget", "Team lunch"};
        for (int i = 0; i < subjects.length; i++) {
            ContentValues message = new ContentValues();
            message.put("account_id", 1L);
            message.put("folder_id", 1L);
            message.put("subject", subjects[i]);
            message.put("sender", "bob@work.example");
            message.put("timestamp", 1765868400000L + i);
            app.getContentResolver().insert(AttachmentContract2.MessageUris.CONTENT_URI, message);
        }
        // the row a tap opens (ItemListUIDelegate.onItemLoaded): its URI, as a view of its type
        Intent launch = new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse("content://com.garrobex.hub/remotesearch/?ALL_COLUMN=lunch&account_id=1&source_folder_id=1"),
                "vnd.android.cursor.item/vnd.bb.remote-search-launch-item");
        assertEquals(RemoteSearchActivity.class.getName(),
                app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);

        RemoteSearchActivity activity = Robolectric.buildActivity(RemoteSearchActivity.class, launch).setup().get();
        ListHost list = (ListHost) activity.getSearchListener(R.id.list_container);
        for (int i = 0; i < 100 && list.getAdapter().getCount() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, list.getAdapter().getCount());

        // A tapped result (its row has no priority or system state) opens its message
        list.onItemClicked(list.getAdapter().getItem(0));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(AttachmentContract2.MessageUris.CONTENT_URI + "/1", open.getDataString());
        // a match the device did not hold (no data graph row) is fetched: the message view keeps it open
        assertFalse(Robolectric.buildActivity(SwipeableEmailActivity.class, open).create().get().isFinishing());
    }
}
