package com.garrobex.widget.smartintentchooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.launcher.LauncherItem;
import app.launcher.ListFilter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.companion.Companion;

/** The compose chooser: lists the accounts and apps that can send the intent and starts the one chosen. */
@RunWith(RobolectricTestRunner.class)
public class SmartIntentChooserTest {

    @Test
    public void chosenAppGetsTheIntentAndTheHostIsTold() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Lunch?");
        Activity activity = Robolectric.buildActivity(Activity.class, send).setup().get();
        Companion.install(activity);
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "org.example.mail";
        mailApp.activityInfo.name = "org.example.mail.Compose";
        mailApp.activityInfo.applicationInfo = activity.getApplicationInfo();
        mailApp.nonLocalizedLabel = "Example Mail";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, mailApp);

        SmartIntentChooser chooser = new SmartIntentChooser(activity, null);
        activity.setContentView(chooser, new ViewGroup.LayoutParams(1080, 1920));
        List<Intent> chosen = new ArrayList<>();
        chooser.setOnIntentChosenListener(chosen::add);
        chooser.setFilter(new ListFilter() {
            @Override public boolean isFiltering() { return true; }
            @Override public List<LauncherItem> filter(List<LauncherItem> items, Intent extras) { return items; }
        });
        settle(activity);

        ListView list = findList(chooser);
        assertNotNull(list);
        // The app's own handlers of the intent are listed too; pick the mail app's row.
        int position = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("Example Mail".equals(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString())) {
                position = i;
            }
        }
        assertEquals(list.getAdapter().getCount(), list.getChildCount());
        View row = list.getChildAt(position);

        list.performItemClick(row, position, position);
        settle(activity);
        assertEquals("org.example.mail.Compose", chosen.get(0).getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, chosen.get(0).getAction());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("Lunch?", started.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("org.example.mail.Compose", started.getComponent().getClassName());
    }

    @Test
    public void usableAccountsAreOfferedThroughTheirMenuProvider() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Lunch?");
        Activity activity = Robolectric.buildActivity(Activity.class, send).setup().get();
        Companion.install(activity);
        // Work can create messages; Old has the capability but status 32; Feed lacks the capability.
        account(activity, "Work", 1 << 27, 0);
        account(activity, "Old", 1 << 27, 32);
        account(activity, "Feed", 0, 0);
        for (int id = 1; id <= 3; id++) {
            ContentValues type = new ContentValues();
            type.put("account_id", id);
            type.put("mime_type", "vnd.android.cursor.item/email_v2");
            activity.getContentResolver().insert(Uri.parse("content://com.garrobex.unified.account.registry/data"), type);
        }

        SmartIntentChooser chooser = new SmartIntentChooser(activity, null);
        activity.setContentView(chooser, new ViewGroup.LayoutParams(1080, 1920));
        List<Intent> chosen = new ArrayList<>();
        chooser.setOnIntentChosenListener(chosen::add);
        settle(activity);

        ListView list = findList(chooser);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Email from Work", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(chosen.get(0).getComponent(), started.getComponent());
        assertEquals("Lunch?", started.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("work@example.com", started.getStringExtra("fromAccountString"));
    }

    private static void account(Activity activity, String name, long capabilities, int status) {
        ContentValues account = new ContentValues();
        account.put("display_name", name);
        account.put("name", name.toLowerCase() + "@example.com");
        account.put("type", "com.garrobex.email");
        account.put("capabilities", capabilities);
        account.put("status", status);
        activity.getContentResolver().insert(Uri.parse("content://com.garrobex.account.provider/account"), account);
    }

    private static void settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
        }
    }

    private static ListView findList(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ListView) {
                return (ListView) group.getChildAt(i);
            }
        }
        return null;
    }
}
