package com.garrobex.hub.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;

import com.garrobex.hub.R;
import com.garrobex.hub.perspective.PerspectiveManagerTest;
import com.garrobex.hub.ui.QuickResponseIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import app.notifications.action.CancelUndoableAction;
import app.notifications.action.ClearMessage;
import app.notifications.action.ClearThirdPartyMessage;
import app.notifications.action.Handle3rdPartyMessage;
import app.notifications.action.OpenMessage;
import app.notifications.action.PostNotification;
import app.notifications.action.PostSnooze;
import app.notifications.action.Restart;
import app.notifications.action.RunAction;
import app.notifications.action.StartUndoableAction;
import app.notifications.action.SyncCompleteEvent;
import app.notifications.action.SyncStartEvent;
import app.provider.CustomNotificationContract;
import notify.account.AccountDetailsCache;
import pim.notification.PimNotifications;
import pim.notification.SnoozeAccount;
import provider.AccountContract;
import provider.AttachmentContract2;
import stubs.companion.Companion;

/** The notification jobs, begun behind NotificationService's own dependency check. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    static final String EMAIL = "vnd.android.cursor.item/vnd.bb.email-message";
    private Context context;
    private NotificationTaskHandler handler;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The snooze account's id is kept for the process; each test's companion store is new.
        ReflectionHelpers.setStaticField(SnoozeAccount.class, "cachedSnoozeId", -1L);
        Companion.install(context);
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        handler = new NotificationTaskHandler(service.dataStore, new AccountDetailsCache());
    }

    /** A companion account with its notification settings (any settings row enables it). */
    private long account(String name) {
        long id = PerspectiveManagerTest.insertAccount(context, name);
        ContentValues v = new ContentValues();
        v.put("account_key", id);
        v.put("name", "SoundEnabled");
        v.put("value", 1);
        context.getContentResolver().insert(AccountContract.AccountSettingsUris.CONTENT_URI, v);
        ContentValues owner = new ContentValues();
        owner.put("profile_id", 0);
        context.getContentResolver().update(AccountContract.AccountColumns.CONTENT_URI, owner, "_id = ?", new String[]{"" + id});
        return id;
    }

    /** A new unread message of the account in the companion's store. */
    private Uri message(long accountId, String subject) {
        ContentValues v = new ContentValues();
        v.put("account_id", accountId);
        v.put("subject", subject);
        v.put("sender", "ann@example.com");
        v.put("state", 0x80);
        return context.getContentResolver().insert(AttachmentContract2.Message.CONTENT_URI, v);
    }

    private Uri post(long accountId, String subject) {
        return post(accountId, subject, null);
    }

    /** A new message, and the task the service queues for its PIM_NOTIFICATION_POST (queuePost's order). */
    private Uri post(long accountId, String subject, String customAlertUri) {
        Uri message = message(accountId, subject);
        handler.dispatch(new PostNotification(accountId, message.toString(), EMAIL, null, "Ann",
                "ann@example.com", subject, "body of " + subject, System.currentTimeMillis(), customAlertUri, 0L));
        return message;
    }

    /** The posted notification whose text is the subject, or null. */
    private Notification posted(String subject) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (subject.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }

    private static Notification.Action action(Notification n, String title) {
        for (Notification.Action a : n.actions) {
            if (title.equals(String.valueOf(a.title))) {
                return a;
            }
        }
        return null;
    }

    /** The intent a notification's button or tap sends to the service. */
    private static Intent sent(android.app.PendingIntent pending) {
        return shadowOf(pending).getSavedIntent();
    }

    private long state(Uri message) {
        try (Cursor c = context.getContentResolver().query(message, new String[]{"state"}, null, null, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    @Test
    public void postsAreCappedAtTwentyWithTheOldestMadeRoomFor() {
        long account = account("Work");
        for (int i = 1; i <= 21; i++) {
            post(account, "message " + i);
        }
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // The cap counts the cached accounts and every active notification of the app: 1 + 19 = 20.
        assertEquals(19, nm.getActiveNotifications().length);
        assertNull(posted("message 1"));
        assertNotNull(posted("message 21"));
        assertNotNull(posted("21 new messages"));
    }

    @Test
    public void aSyncWhoseEndWasMissedHoldsNoNewMessageBack() {
        long account = account("Work");
        // the sync's start reached the service, its end did not: the account row is not syncing
        handler.dispatch(new SyncStartEvent(account));
        post(account, "first");
        assertNotNull(posted("first"));
    }

    @Test
    public void afterAClearTheSummaryStillCountsTheNewMessages() {
        long account = account("Work");
        Uri first = post(account, "first");
        post(account, "second");
        post(account, "third");
        handler.dispatch(new ClearMessage(first.toString(), account, 0x80L, "ann@example.com"));
        assertNull(posted("first"));
        assertNotNull(posted("2 new messages"));
    }

    @Test
    public void markReadFromANotification() {
        NotificationChannelHelper.getDefaultPreferences(context).edit()
                .putString(context.getString(R.string.pref_key_notif_action_1),
                        context.getString(R.string.pref_key_notif_action_mark)).commit();
        Uri message = post(account("Work"), "first");
        Intent tap = sent(action(posted("first"), "Mark read").actionIntent);
        handler.dispatch(new RunAction(tap.getIntExtra("com.garrobex.intent.extra.NOTIFICATION_ID", 0),
                tap.getBooleanExtra("com.garrobex.intent.extra.START_AS_SERVICE", false),
                tap.getIntExtra("com.garrobex.intent.extra.ACTION_ID", 0), true, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0x40L, state(message) & 0xc0L);
        assertNull(posted("first"));
    }

    @Test
    public void deleteIsLabelledByTheCompanionAndUndoKeepsTheMessage() {
        // Undo is on: deletes go to the hub and the server without a confirmation.
        NotificationChannelHelper.getDefaultPreferences(context).edit()
                .putString(context.getString(R.string.pref_key_delete_on),
                        context.getString(R.string.pref_key_delete_on_hub_and_server))
                .putBoolean(context.getString(R.string.pref_key_del_mess_confirm), false).commit();
        Uri message = post(account("Work"), "first");
        Intent delete = sent(action(posted("first"), "Delete").actionIntent);
        handler.dispatch(new StartUndoableAction(delete));
        Intent undo = sent(action(posted("first"), "Undo").actionIntent);
        handler.dispatch(new CancelUndoableAction(undo));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0x80L, state(message));
        assertNotNull(action(posted("first"), "Delete"));
    }

    @Test
    public void aDeleteLeftPastItsUndoTimeDeletesTheMessage() {
        NotificationChannelHelper.getDefaultPreferences(context).edit()
                .putString(context.getString(R.string.pref_key_delete_on),
                        context.getString(R.string.pref_key_delete_on_hub_and_server))
                .putBoolean(context.getString(R.string.pref_key_del_mess_confirm), false).commit();
        Uri message = post(account("Work"), "first");
        // the device's alarms fall due as its clock runs
        ShadowAlarmManager.setAutoSchedule(true);
        handler.dispatch(new StartUndoableAction(sent(action(posted("first"), "Delete").actionIntent)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // the alarm's intent, handed to the service's task as queueAction reads it
        Intent due = shadowOf((Application) context).getNextStartedService();
        handler.dispatch(new RunAction(due.getIntExtra("com.garrobex.intent.extra.NOTIFICATION_ID", 0),
                due.getBooleanExtra("com.garrobex.intent.extra.START_AS_SERVICE", false),
                due.getIntExtra("com.garrobex.intent.extra.ACTION_ID", 0),
                due.getBooleanExtra("com.garrobex.intent.extra.ALLOW_UNDOABLE_ACTIONS", true), null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1L, state(message));
        assertNull(posted("first"));
    }

    @Test
    public void aTapOpensTheMessage() {
        Uri message = post(account("Work"), "first");
        // The tap is the companion's open item: the message's view, in the app's message screen.
        Intent tap = sent(posted("first").contentIntent);
        assertEquals(message, tap.getData());
        assertEquals("com.garrobex.emailviews.activity.SwipeableEmailActivity",
                context.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        // Opened through the service (OPEN_MESSAGE), the same view starts and the notification clears.
        handler.dispatch(new OpenMessage(tap.getIntExtra("com.garrobex.intent.extra.NOTIFICATION_ID", 0), false, null));
        assertEquals(message, shadowOf((Application) context).getNextStartedActivity().getData());
        assertNull(posted("first"));
    }

    @Test
    public void channelsPerAccountAndPerCustomAlert() {
        long work = account("Work");
        long home = account("Home");
        ContentValues rule = new ContentValues();
        rule.put("name", "From the boss");
        rule.put("enabled", 1);
        rule.put("rule_id", 7);
        Uri alert = context.getContentResolver().insert(CustomNotificationContract.customNotificationUri, rule);
        handler.dispatch(new SyncCompleteEvent(work));
        handler.dispatch(new SyncCompleteEvent(home));
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(NotificationChannelHelper.getChannelId(context, work, 2)));
        assertNotNull(nm.getNotificationChannel(NotificationChannelHelper.getChannelId(context, home, 2)));

        post(work, "raise", alert.toString());
        String channel = NotificationChannelHelper.getCustomAlertChannelId(context, 7, 2);
        assertEquals("From the boss", nm.getNotificationChannel(channel).getName().toString());
        assertEquals(channel, posted("raise").getChannelId());
    }

    @Test
    public void aReplyReachesTheCompanionAsANewMessage() throws Exception {
        long work = account("Work");
        message(work, "earlier"); // so that the replied message's id is not its account's
        Uri first = post(work, "first");
        ContentValues body = new ContentValues();
        body.put("message_id", first.getLastPathSegment());
        body.put("type", 1);
        body.put("text", "Lunch?");
        context.getContentResolver().insert(AttachmentContract2.BodyProjection.CONTENT_URI, body);
        // The system fills the text typed into each reply box (the watch's Reply and Reply all) into
        // the action's own PendingIntent, as a RemoteInput result, and sends it to the one running service.
        QuickResponseIntentService service = Robolectric.buildService(QuickResponseIntentService.class).create().get();
        int startId = 0;
        for (Notification.Action reply : new Notification.WearableExtender(posted("first")).getActions()) {
            if (reply.getRemoteInputs() != null) {
                Intent typed = new Intent();
                Bundle text = new Bundle();
                text.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), reply.title + ": see you at noon");
                RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, text);
                shadowOf((Application) context).clearStartedServices();
                reply.actionIntent.send(context, 0, typed);
                // The service sends from its own thread; the main looper hands it the messaging binder.
                service.onStartCommand(shadowOf((Application) context).getNextStartedService(), 0, ++startId);
            }
        }
        long end = System.currentTimeMillis() + 5000;
        String replied = "text LIKE 'Reply%: see you at noon%Lunch?'";
        while (count(AttachmentContract2.BodyProjection.CONTENT_URI, replied) < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        assertEquals(2, count("subject = 'RE: first'"));
        assertEquals(1, count(AttachmentContract2.BodyProjection.CONTENT_URI, "text LIKE 'Reply: see you at noon%Lunch?'"));
        assertEquals(1, count(AttachmentContract2.BodyProjection.CONTENT_URI, "text LIKE 'Reply all: see you at noon%Lunch?'"));
        // Each reply names its original, and its body's address the replied message
        String id = first.getLastPathSegment();
        assertEquals(2, count(AttachmentContract2.Message.CONTENT_URI, "subject = 'RE: first' AND original_id = ?", id));
        assertEquals(2, count(AttachmentContract2.BodyProjection.CONTENT_URI, replied + " AND message_body_uri LIKE ?",
                "%/messagebody/" + id + "/%"));
    }

    private int count(String where) {
        return count(AttachmentContract2.Message.CONTENT_URI, where);
    }

    private int count(Uri uri, String where, String... args) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{"_id"}, where, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void anExpiredSnoozeIsPostedOnTheSnoozeChannel() {
        long account = account("Work");
        Uri message = message(account, "lunch");
        handler.dispatch(new Restart(false));
        // The companion posts a due snooze under its snooze account (queuePostExpiredSnooze's order).
        long snooze = PimNotifications.getSnoozeAccountId(context);
        handler.dispatch(new PostSnooze(snooze, account, message.toString(), EMAIL, "Ann", "lunch", "body of lunch",
                System.currentTimeMillis()));
        String channel = NotificationChannelHelper.getChannelId(context, snooze, 2);
        assertEquals("Snoozed", context.getSystemService(NotificationManager.class).getNotificationChannel(channel).getName());
        assertEquals(channel, posted("lunch").getChannelId());
    }

    @Test
    public void afterBootTheStartupReceiverRestartsTheServiceAndClearsReachIt() {
        new NotificationStartup().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Application app = (Application) context;
        assertEquals("com.garrobex.action.START_SERVICE_FOREGROUND", shadowOf(app).getNextStartedService().getAction());
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals("com.garrobex.intent.action.PIM_NOTIFICATION_RESTART", restart.getAction());
        assertEquals(NotificationService.class.getName(), restart.getComponent().getClassName());
        assertEquals(true, restart.getBooleanExtra("com.garrobex.intent.extra.IS_REBOOT", false));
        // The app's clears (PimNotifications) reach the service through ProtectedNotificationStartup.
        PimNotifications.clearNotification(context, "content://com.garrobex.message.provider/message/1");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).getNextStartedService(); // the priming start
        assertEquals("com.garrobex.intent.action.PIM_NOTIFICATION_CLEAR", shadowOf(app).getNextStartedService().getAction());
    }

    /** The device's launcher: the CHANGE_SPLAT receiver its manifest declares, recording what reaches it. */
    public static class LauncherSplatReceiver extends BroadcastReceiver {
        final java.util.List<Intent> received = new java.util.ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    }

    /** The account's splat (show_splat's bit 0), as the hub's drawer reads it. */
    private long splat(long accountId) {
        try (Cursor c = context.getContentResolver().query(AccountContract.AccountColumns.CONTENT_URI,
                new String[]{"show_splat"}, "_id = ?", new String[]{"" + accountId}, null)) {
            return c.moveToFirst() ? c.getLong(0) & 1L : -1;
        }
    }

    @Test
    public void aThirdPartyMessageSplatsTheLauncherIconAndItsClearUnsplatsIt() {
        IntentFilter filter = new IntentFilter("com.garrobex.blackberrylauncher.action.CHANGE_SPLAT");
        ComponentName component = new ComponentName("com.garrobex.blackberrylauncher", LauncherSplatReceiver.class.getName());
        shadowOf(context.getPackageManager()).addReceiverIfNotPresent(component);
        shadowOf(context.getPackageManager()).addIntentFilterForReceiver(component, filter);
        LauncherSplatReceiver launcher = new LauncherSplatReceiver();
        context.registerReceiver(launcher, filter);
        long account = account("Chat");
        Uri message = message(account, "hi");
        // A third-party app's message has no notification of the hub's: the home screen icon shows it.
        handler.dispatch(new Handle3rdPartyMessage(account, message.toString()));
        assertEquals(1L, splat(account));
        handler.dispatch(new ClearThirdPartyMessage(message.toString()));
        assertEquals(0L, splat(account));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, launcher.received.size());
        for (int i = 0; i < 2; i++) {
            Intent badge = launcher.received.get(i);
            assertEquals(component, badge.getComponent());
            assertEquals("com.garrobex.hub", badge.getStringExtra("com.garrobex.blackberrylauncher.splat.extra.PACKAGE_NAME"));
            assertEquals(1 - i, badge.getIntExtra("com.garrobex.blackberrylauncher.splat.extra.COUNT", -1));
            assertEquals(0L, badge.getLongExtra("com.garrobex.blackberrylauncher.splat.extra.USER", -1));
        }
    }

    @Test
    public void aNotificationsSnoozeSnoozesToThePickedTime() {
        Uri message = post(account("Work"), "lunch");
        ContentValues row = new ContentValues();
        row.put("uri", message.toString());
        row.put("system_state", 4);
        context.getContentResolver().insert(Uri.parse("content://com.garrobex.datagraph.provider/entity"), row);
        // the Snooze activity (NotificationCoordinator's route), begun behind its providers check
        Intent snooze = new Intent("com.garrobex.action.Snooze", message);
        NotificationActivityForSnooze activity = Robolectric.buildActivity(NotificationActivityForSnooze.class, snooze).get();
        activity.handleSnooze(snooze);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(Companion.activity(context.getPackageManager()
                .resolveActivity(request, 0).activityInfo.name), new Intent(request)).setup().get();
        // the picker's fifth row: "Tomorrow"
        ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(4).performClick();
        activity.onActivityResult(2, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor c = context.getContentResolver().query(Uri.parse("content://com.garrobex.datagraph.provider/entity"),
                new String[]{"system_state", "system_extras"}, "uri = ?", new String[]{message.toString()}, null)) {
            c.moveToFirst();
            assertEquals(1, c.getLong(0));
            assertTrue(c.getString(1).contains("reminderTimeType=505"));
        }
        // and its notification's clear is sent (to the startup receiver, ahead of the service's check)
        Intent clear = shadowOf((Application) context).getBroadcastIntents().get(shadowOf((Application) context).getBroadcastIntents().size() - 1);
        assertEquals(message.toString(), clear.getStringExtra("com.garrobex.intent.extra.MESSAGE_URI"));
    }
}
