package com.garrobex.hub.perspective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.util.SparseBooleanArray;

import com.garrobex.hub.folders.FolderActivity;
import com.garrobex.hub.settings.SettingsPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import app.filter.HiddenSettingFilter;
import app.settings.GsonPrefStore;
import app.util.AbstractPredicate;
import provider.AccountContract;
import provider.AttachmentContract2;
import provider.AccountUris;
import stubs.companion.Companion;

/** The perspectives (views) the hub builds from the companion's accounts, with their unread counts. */
@RunWith(RobolectricTestRunner.class)
public class PerspectiveManagerTest {

    /** A companion account that can be shown in the hub; its id. */
    public static long insertAccount(Context context, String name) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("name", name.toLowerCase() + "@example.com");
        v.put("type", "com.garrobex.email.unified");
        v.put("package_name", "com.garrobex.infrastructure");
        v.put("capabilities", 1073741824L);
        v.put("status", 0);
        return Long.parseLong(context.getContentResolver().insert(
                AccountUris.withAccountAuthority(AccountContract.AccountColumns.contentUri), v).getLastPathSegment());
    }

    private static void insertUnread(Context context, long accountId, int count) {
        ContentValues v = new ContentValues();
        v.put("account_id", accountId);
        v.put("mime_type", "vnd.android.cursor.item/vnd.bb.email-message");
        v.put("system_state", 4);
        v.put("state", 128);
        v.put("secondary_count", count);
        context.getContentResolver().insert(
                provider.DataGraphUris.withDataGraphAuthority(app.datagraph.DataGraphUris.ENTITY_URI), v);
    }

    /** An unread message of a priority sender or conversation (linked by the given mime and link type). */
    private static void insertPriorityUnread(Context context, long accountId, Long groupId, int systemState,
                                             String linkedMime, String linkType) {
        ContentValues v = new ContentValues();
        v.put("account_id", accountId);
        v.put("mime_type", "vnd.android.cursor.item/vnd.bb.email-message");
        v.put("group_id", groupId);
        v.put("system_state", systemState);
        v.put("state", 128);
        v.put("secondary_count", 1);
        v.put("priority_state", 2);
        v.put("linked_entity_mimes", linkedMime);
        v.put("link_types", linkType);
        context.getContentResolver().insert(
                provider.DataGraphUris.withDataGraphAuthority(app.datagraph.DataGraphUris.ENTITY_URI), v);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!done.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private static List<String> titles(Collection<Perspective> perspectives) {
        List<String> titles = new ArrayList<>();
        for (Perspective perspective : perspectives) {
            titles.add(perspective.getTitle());
        }
        return titles;
    }

    private static final AbstractPredicate<AbstractPerspective> CUSTOM_VIEWS = new AbstractPredicate<AbstractPerspective>() {
        @Override
        public boolean test(AbstractPerspective perspective) {
            return perspective instanceof CustomPerspective;
        }
    };

    private static final AbstractPredicate<AbstractPerspective> PRIORITY_HUB = new AbstractPredicate<AbstractPerspective>() {
        @Override
        public boolean test(AbstractPerspective perspective) {
            return perspective instanceof app.hubitem.FolderPerspective;
        }
    };

    /** The perspectives are shared by the process; each test's application starts them again. */
    @Before
    public void startPerspectivesAgain() throws Exception {
        java.lang.reflect.Field initialized = PerspectiveManager.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
    }

    @Test
    public void accountsGiveOnePerspectiveEachAndTheHubCountsTheirUnread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Companion.install(activity);
        final long work = insertAccount(activity, "Work");
        long home = insertAccount(activity, "Home");
        insertUnread(activity, work, 2);
        insertUnread(activity, home, 1);
        // a custom view saved before, over the Work account only
        SparseBooleanArray unreadOnly = new SparseBooleanArray();
        unreadOnly.put(1, true);
        new GsonPrefStore(PreferenceManager.getDefaultSharedPreferences(activity)).putObject("perspective_cache",
                new ArrayList<>(Arrays.asList(new PerspectiveMemento("Team", Arrays.asList(work), unreadOnly, null, null))));

        final PerspectiveManager manager = new PerspectiveManager(activity, activity.getLoaderManager());
        manager.start(activity.getLoaderManager());
        final HiddenSettingFilter accountViews = new HiddenSettingFilter(new SettingsPreferences(activity));
        await(() -> manager.getPerspectives(accountViews).size() == 2
                && manager.getPerspectives(CUSTOM_VIEWS).size() == 1
                && manager.findPerspective(PerspectiveManager.getSelection().getSelectedPerspectiveId()).getUnreadCount() == 3);

        assertEquals(Arrays.asList("Work", "Home"), titles(manager.getPerspectives(accountViews)));
        Perspective team = manager.getPerspectives(CUSTOM_VIEWS).iterator().next();
        assertEquals("Team", team.getTitle());
        assertEquals(Arrays.asList(work), team.getAccountIds());
        // the hub view is shown first and counts the unread items of both accounts
        Perspective hub = manager.findPerspective(PerspectiveManager.getSelection().getSelectedPerspectiveId());
        assertTrue(hub instanceof FolderPerspective);
        assertEquals(3, hub.getUnreadCount());
        for (Perspective account : manager.getPerspectives(accountViews)) {
            assertEquals(account.getTitle().equals("Work") ? 2 : 1, account.getUnreadCount());
        }
        assertEquals(2, team.getUnreadCount());
    }

    @Test
    public void aCustomViewOpensItsFolderViewAndNotItsEditor() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Companion.install(activity);
        long work = insertAccount(activity, "Work");
        new GsonPrefStore(PreferenceManager.getDefaultSharedPreferences(activity)).putObject("perspective_cache",
                new ArrayList<>(Arrays.asList(new PerspectiveMemento("Team", Arrays.asList(work), new SparseBooleanArray(), null, null))));

        final PerspectiveManager manager = new PerspectiveManager(activity, activity.getLoaderManager());
        manager.start(activity.getLoaderManager());
        await(() -> manager.getPerspectives(CUSTOM_VIEWS).size() == 1);

        Perspective team = manager.getPerspectives(CUSTOM_VIEWS).iterator().next();
        Intent open = team.createOpenIntent(activity);
        assertEquals(FolderActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(team.getId(), open.getLongExtra("perspective_id", -1));
    }

    @Test
    public void thePriorityHubCountsTheUnreadOfPrioritySendersAndConversations() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Companion.install(activity);
        long work = insertAccount(activity, "Work");
        insertPriorityUnread(activity, work, null, 4, "vnd.android.cursor.item/vnd.bb.email-sender", "1");
        insertPriorityUnread(activity, work, null, 4, "vnd.android.cursor.item/vnd.bb.email-conversation", "2");

        final PerspectiveManager manager = new PerspectiveManager(activity, activity.getLoaderManager());
        manager.start(activity.getLoaderManager());
        await(() -> manager.getPerspectives(PRIORITY_HUB).iterator().next().getUnreadCount() == 2);
        // one message of a priority sender, one of a priority conversation
        assertEquals(2, manager.getPerspectives(PRIORITY_HUB).iterator().next().getUnreadCount());
    }

    @Test
    public void thePriorityHubCountLeavesOutTheTrashAndTheHiddenMessages() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Companion.install(activity);
        long work = insertAccount(activity, "Work");
        // a unified email account, which the priority hub covers
        ContentValues unified = new ContentValues();
        unified.put("package_name", "com.garrobex.email.unified");
        activity.getContentResolver().update(ContentUris.withAppendedId(
                AccountUris.withAccountAuthority(AccountContract.AccountColumns.contentUri), work), unified, null, null);
        // Work's trash folder is group 9, as the folder cache saved it
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("trash-folder-cache", "{\"" + work + "\": \"9\"}").commit();
        // a priority sender's unread messages: in the inbox, in the trash, and one hidden (system_state bit 1)
        String sender = "vnd.android.cursor.item/vnd.bb.email-sender";
        insertPriorityUnread(activity, work, 1L, 4, sender, "1");
        insertPriorityUnread(activity, work, 9L, 4, sender, "1");
        insertPriorityUnread(activity, work, 1L, 5, sender, "1");

        final PerspectiveManager manager = new PerspectiveManager(activity, activity.getLoaderManager());
        manager.start(activity.getLoaderManager());
        await(() -> manager.getPerspectives(PRIORITY_HUB).iterator().next().getUnreadCount() > 0);
        // only the inbox message
        assertEquals(1, manager.getPerspectives(PRIORITY_HUB).iterator().next().getUnreadCount());
    }

    @Test
    public void aConversationsPhotoIsListedForItsRowAndASmallImageIsNot() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Companion.install(activity);
        long work = insertAccount(activity, "Work");
        ContentValues message = new ContentValues();
        message.put("account_id", work);
        message.put("conversation_id", 7);
        message.put("attachment_count", 2);
        long messageId = Long.parseLong(activity.getContentResolver()
                .insert(AttachmentContract2.Message.CONTENT_URI, message).getLastPathSegment());
        for (int size : new int[]{3000, 150000}) {
            ContentValues v = new ContentValues();
            v.put("account_id", work);
            v.put("message_id", messageId);
            v.put("mime_type", "image/jpeg");
            v.put("name", "image" + size + ".jpg");
            v.put("state", 3);
            v.put("flags", 0);
            v.put("size", size);
            v.put("uri", "content://com.garrobex.attachment.provider/attachment/" + size);
            activity.getContentResolver().insert(AttachmentContract2.Attachment.CONTENT_URI, v);
        }
        PerspectiveManager manager = new PerspectiveManager(activity, activity.getLoaderManager());
        MatrixCursor rows = new MatrixCursor(new String[]{"mime_type", "state", "duid", "account_id"});
        // a conversation row of the hub's list (conversation mode, the default)
        rows.addRow(new Object[]{"vnd.android.cursor.item/vnd.bb.email-conversation", 0x10000L, "7", String.valueOf(work)});

        manager.cacheCursorRows(rows);
        manager.loadAttachmentUris();

        ArrayList<Pair<String, Long>> images = manager.getAttachmentMap().get(work + ",7");
        assertEquals(1, images.size());
        assertEquals("content://com.garrobex.attachment.provider/attachment/150000", images.get(0).first);
    }
}
