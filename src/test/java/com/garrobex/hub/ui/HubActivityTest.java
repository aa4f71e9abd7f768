package com.garrobex.hub.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.BaseAdapter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.alert.AlertMessage;
import com.garrobex.common.lbsinvocation.Entity;
import com.garrobex.hub.R;
import com.garrobex.hub.perspective.AbstractPerspective;
import com.garrobex.hub.perspective.AccountPerspective;
import com.garrobex.hub.perspective.Perspective;
import com.garrobex.hub.perspective.PerspectiveManager;
import com.garrobex.hub.perspective.PerspectiveManagerTest;
import com.garrobex.hub.perspective.SplatMessage;
import com.garrobex.hub.ui.list.ItemListUIDelegate;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.profile.ProfileManager;
import com.garrobex.widget.alertview.AlertView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import app.intent.SplatMessageQueue;
import app.util.AbstractPredicate;
import mail.menu.SearchMenuBuilder;
import provider.AccountContract;
import provider.AccountUris;
import stubs.companion.Companion;

/**
 * In-line alert broadcasts reach the running hub, which shows them and takes them down on a cancel
 * of the same source; while no hub runs they are kept for the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class HubActivityTest {

    private static Intent alert(AlertMessage.AlertMode mode, String text) {
        AlertMessage message = new AlertMessage.Builder(RuntimeEnvironment.getApplication())
                .setMode(mode).setSource(AlertMessage.AlertSource.EMAIL_ACCOUNT_ERROR).setMessage(text).build();
        return new Intent("com.garrobex.hub.ui.IN_LINE_ALERT").putExtra("alert", message);
    }

    @Test
    public void inLineAlertsGoToTheRunningHubOrWaitForIt() {
        Companion.install(RuntimeEnvironment.getApplication());
        HubBroadcastReceiver receiver = new HubBroadcastReceiver();
        SharedPreferences pending = RuntimeEnvironment.getApplication()
                .getSharedPreferences("banner_controller_prefs", 0);

        // No hub yet: the alert is kept.
        receiver.onReceive(RuntimeEnvironment.getApplication(), alert(AlertMessage.AlertMode.ATTENTION, "Sync failed"));
        assertEquals(1, pending.getStringSet("pendingAlerts", null).size());

        ActivityController<HubActivity> controller = Robolectric.buildActivity(HubActivity.class).setup();
        HubActivity hub = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(hub, HubActivity.getRunningInstance());
        AlertView banner = hub.findViewById(R.id.alert);
        // The kept alert shows when the hub comes up.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.hasAlert());

        // A cancel of that source takes it down.
        receiver.onReceive(hub, alert(AlertMessage.AlertMode.CANCEL, "Sync failed"));
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(banner.hasAlert());

        controller.pause();
        assertNull(HubActivity.getRunningInstance());
        assertSame(hub, HubActivity.getInstance());
    }

    private static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!done.call() && System.currentTimeMillis() < end) {
            // the clock moves on too (the search waits for typing to pause)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Two searchable accounts (the perspectives started again) and a message of each in the list. */
    private static void twoAccounts(Context context) throws Exception {
        java.lang.reflect.Field initialized = PerspectiveManager.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        Companion.install(context);
        String[][] rows = {{"Work", "bob@work.example", "Lunch"}, {"Home", "dan@home.example", "Photos"}};
        for (String[] row : rows) {
            long account = PerspectiveManagerTest.insertAccount(context, row[0]);
            ContentValues v = new ContentValues();
            v.put("capabilities", 3221225472L);
            context.getContentResolver().update(AccountUris.withAccountAuthority(AccountContract.AccountColumns.contentUri),
                    v, "_id=" + account, null);
            for (int mode = 1; mode <= 2; mode++) {
                context.getContentResolver().insert(Uri.parse("content://com.garrobex.unified.account.registry/accountmimetype"),
                        values("account_id", account, "mime_type", "vnd.android.cursor.item/vnd.bb.email-message", "query_mode", mode));
            }
            Uri message = context.getContentResolver().insert(Uri.parse("content://com.garrobex.message.provider/message"),
                    values("account_id", account, "sender", row[1], "subject", row[2]));
            context.getContentResolver().insert(Uri.parse("content://com.garrobex.datagraph.provider/entity_w_sep"),
                    values("account_id", account, "mime_type", "vnd.android.cursor.item/vnd.bb.email-message",
                            "uri", message.toString(), "primary_text", row[1], "state", 16777216, "system_state", 4));
        }
    }

    private static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return v;
    }

    @Test
    public void anAccountViewIntentShowsThatAccountsView() throws Exception {
        twoAccounts(RuntimeEnvironment.getApplication());
        HubActivity hub = Robolectric.buildActivity(HubActivity.class, new Intent(
                "com.garrobex.intent.action.PIM_LAUNCH_ACCOUNT_VIEW").putExtra("account_id", 2L)).setup().get();
        await(() -> hub.getPerspective() != null && "Home".equals(hub.getPerspective().getTitle()));
        assertEquals("Home", hub.getPerspective().getTitle());
        hub.finish();
    }

    /** The hub, once its list shows the two accounts' messages. */
    private static ActivityController<HubActivity> listedHub() throws Exception {
        twoAccounts(RuntimeEnvironment.getApplication());
        ActivityController<HubActivity> controller = Robolectric.buildActivity(HubActivity.class).setup();
        BaseAdapter rows = ((ItemListUIDelegate) controller.get().getSearchListener(R.id.list_container)).getAdapter();
        await(() -> rows.getCount() == 2);
        return controller;
    }

    @Test
    public void aSearchBySenderGoesToTheRunningHubAndListsThatSendersItems() throws Exception {
        ActivityController<HubActivity> controller = listedHub();
        HubActivity hub = controller.get();
        BaseAdapter rows = ((ItemListUIDelegate) hub.getSearchListener(R.id.list_container)).getAdapter();
        // a row's "Search sender" (SearchMenuBuilder), launched from the hub, is single top: a device
        // hands it to this hub instead of a second one (whose end would leave no hub instance)
        MenuItemDetails item = SearchMenuBuilder.buildMenuItems(hub, new RequestedItem(Uri.parse(
                "content://com.garrobex.message.provider/message/2"), "vnd.android.cursor.item/vnd.bb.email-message", 0L, 2L)).get(0);
        item.launchItem(hub);
        Intent search = shadowOf(hub).getNextStartedActivity();
        assertTrue((search.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        controller.newIntent(search);
        await(() -> hub.isSelectionMode() && rows.getCount() == 3);
        // the search's results: the one message from that sender, then the companion's rows that
        // search each account on the server
        assertEquals(3, rows.getCount());
        assertEquals("dan@home.example", ((Cursor) rows.getItem(0)).getString(((Cursor) rows.getItem(0)).getColumnIndex("primary_text")));
        hub.finish();
    }

    @Test
    public void aTimePickedInTheReminderPickerSnoozesTheItem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        twoAccounts(context);
        HubActivity hub = Robolectric.buildActivity(HubActivity.class).setup().get();
        Uri lunch = Uri.parse("content://com.garrobex.message.provider/message/1");
        // the row's Snooze (SnoozeUtils.showSnoozePicker) opens the companion's picker for a result
        hub.showEntities(2, Arrays.asList(new Entity(lunch, ProfileManager.getCurrentProfile(hub))), false, null);
        Intent request = shadowOf(hub).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(Companion.activity(context.getPackageManager()
                .resolveActivity(request, 0).activityInfo.name), new Intent(request)).setup().get();
        ViewGroup choices = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < choices.getChildCount(); i++) {
            if ("In 3 hours".contentEquals(((TextView) choices.getChildAt(i)).getText())) {
                choices.getChildAt(i).performClick();
            }
        }
        shadowOf(hub).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // the item is snoozed in the companion to the chosen time, and hidden
        try (Cursor row = context.getContentResolver().query(Uri.parse("content://com.garrobex.datagraph.provider/entity_w_sep"),
                new String[]{"system_state", "system_extras"}, "uri = ?", new String[]{lunch.toString()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getLong(0));
            assertTrue(row.getString(1).contains("reminderTimeType=503"));
        }
        hub.finish();
    }

    @Test
    public void switchingToAnAccountsViewSuspendsItsNotifications() throws Exception {
        twoAccounts(RuntimeEnvironment.getApplication());
        HubActivity hub = Robolectric.buildActivity(HubActivity.class, new Intent(
                "com.garrobex.intent.action.PIM_LAUNCH_ACCOUNT_VIEW").putExtra("account_id", 1L)).setup().get();
        await(() -> hub.getPerspective() != null && "Work".equals(hub.getPerspective().getTitle()));
        hub.onNewIntent(new Intent("com.garrobex.intent.action.PIM_LAUNCH_ACCOUNT_VIEW").putExtra("account_id", 2L));
        // Work's notifications come back (resume), Home's are held and cleared (suspend).
        java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        Intent resume = sent.get(sent.size() - 2), suspend = sent.get(sent.size() - 1);
        assertEquals("com.garrobex.intent.action.PIM_NOTIFICATION_RESUME", resume.getAction());
        assertEquals(Arrays.asList(1L), resume.getSerializableExtra("com.garrobex.intent.extra.ACCOUNT_IDS"));
        assertEquals("com.garrobex.intent.action.PIM_NOTIFICATION_SUSPEND", suspend.getAction());
        assertEquals(Arrays.asList(2L), suspend.getSerializableExtra("com.garrobex.intent.extra.ACCOUNT_IDS"));
        hub.finish();
    }

    @Test
    public void aFolderChosenInTheDrawerIsTitledWithItsAccount() throws Exception {
        twoAccounts(RuntimeEnvironment.getApplication());
        ActivityController<HubActivity> controller = Robolectric.buildActivity(HubActivity.class, new Intent(
                "com.garrobex.intent.action.PIM_LAUNCH_ACCOUNT_VIEW").putExtra("account_id", 2L)).setup();
        HubActivity hub = controller.get();
        await(() -> "Home".equals(String.valueOf(hub.getSupportActionBar().getTitle())));
        Perspective work = hub.getPerspectiveManager().getPerspectives(new AbstractPredicate<AbstractPerspective>() {
            @Override
            public boolean test(AbstractPerspective p) {
                return p instanceof AccountPerspective && ((AccountPerspective) p).getAccountId() == 1L;
            }
        }).iterator().next();
        // a folder of Work's from the drawer (PerspectiveController: setRange)
        hub.setRange(work.getId(), 1L);
        assertEquals("Work", String.valueOf(hub.getSupportActionBar().getTitle()));
        controller.pause().stop().destroy();
    }

    @Test
    public void aHiddenRowsUndoBarNamesIt() throws Exception {
        ActivityController<HubActivity> controller = listedHub();
        HubActivity hub = controller.get();
        // a selected row's Delete (action 1) from its menu: the companion's email service's
        MenuItemDetails delete = new MenuItemDetails(new Intent("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE")
                .setDataAndType(Uri.parse("content://com.garrobex.message.provider/message/1"),
                        "vnd.android.cursor.item/vnd.bb.email-message")
                .setClassName("com.garrobex.infrastructure", "com.garrobex.email.service.EmailIntentService"), 1);
        delete.setStartAsService(true);
        hub.handleMenuItem(delete);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertTrue(texts(hub.findViewById(R.id.snackbar)).contains("bob@work.example"));
        controller.pause().stop().destroy();
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    @Test
    public void aSplatWhileTheHubIsInFrontShowsAtOnce() throws Exception {
        twoAccounts(RuntimeEnvironment.getApplication());
        ActivityController<HubActivity> controller = Robolectric.buildActivity(HubActivity.class).setup();
        HubActivity hub = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // HubIntentService hands HubCustomSplatAction to the queue on its worker thread
        Thread worker = new Thread(() -> new SplatMessageQueue().handleIntent(new Intent("HubCustomSplatAction")
                .putExtra("splat_message", new SplatMessage(0L, 2L, 128L, "New photos", true))));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((AlertView) hub.findViewById(R.id.alert)).hasAlert());
        assertTrue(texts(hub.findViewById(R.id.alert)).contains("New photos"));
        controller.pause().stop().destroy();
    }
}
