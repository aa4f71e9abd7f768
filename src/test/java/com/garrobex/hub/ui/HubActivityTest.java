package com.garrobex.hub.ui;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.hub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import stubs.companion.Companion;

/** The hub lists the companion's messages of all accounts, and its drawer shows the accounts. */
@RunWith(RobolectricTestRunner.class)
public class HubActivityTest {

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void message(Application app, long account, long id, String sender, String subject) {
        ContentValues row = new ContentValues();
        row.put("account_id", account);
        row.put("mime_type", "vnd.android.cursor.item/vnd.bb.email-message");
        row.put("duid", id);
        row.put("uri", "content://com.garrobex.message.provider/message/" + id);
        row.put("primary_text", sender);
        row.put("secondary_text", subject);
        row.put("timestamp", 1765868400000L + id);
        row.put("timestamp_override", 1765868400000L + id);
        row.put("state", 0);
        row.put("system_state", 4);
        row.put("priority_state", 0);
        app.getContentResolver().insert(Uri.parse("content://com.garrobex.unified.datagraph.provider/entity_w_sep"), row);
    }

    /** Lays out and draws the window, as a frame of a device does. */
    private static void frame(HubActivity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        decor.draw(new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(1080, 1920, android.graphics.Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void listsTheMessagesOfAllAccountsAndTheAccountsInTheDrawer() {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        for (String name : new String[]{"Work", "Home"}) {
            ContentValues account = new ContentValues();
            account.put("display_name", name);
            account.put("pim_type", 1);
            account.put("capabilities", 1073741824L);
            app.getContentResolver().insert(Uri.parse("content://com.garrobex.account.provider/account"), account);
        }
        for (long id = 1; id <= 2; id++) {
            for (int mode = 1; mode <= 2; mode++) {
                ContentValues type = new ContentValues();
                type.put("account_id", id);
                type.put("mime_type", "vnd.android.cursor.item/vnd.bb.email-message");
                type.put("query_mode", mode);
                app.getContentResolver().insert(Uri.parse("content://com.garrobex.unified.account.registry/accountmimetype"), type);
            }
        }
        message(app, 1, 1, "bob@work.example", "Lunch");
        message(app, 1, 2, "carol@work.example", "Budget");
        message(app, 2, 3, "dan@home.example", "Photos");

        HubActivity activity = Robolectric.buildActivity(HubActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        frame(activity);
        frame(activity);

        List<String> list = new ArrayList<>();
        texts(activity.findViewById(R.id.list_container), list);
        assertTrue(list.toString(), list.contains("Lunch") && list.contains("Budget") && list.contains("Photos"));

        activity.openAccounts();
        frame(activity);
        frame(activity);
        List<String> drawer = new ArrayList<>();
        texts(activity.findViewById(R.id.drawer_container), drawer);
        assertTrue(drawer.toString(), drawer.contains("Work") && drawer.contains("Home"));
    }
}
