package com.garrobex.hub.ui.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.Menu;
import android.widget.PopupMenu;
import android.net.Uri;

import com.garrobex.hub.perspective.AbstractPerspective;
import com.garrobex.hub.perspective.AccountPerspective;
import com.garrobex.hub.perspective.Perspective;
import com.garrobex.hub.perspective.PerspectiveManager;
import com.garrobex.hub.perspective.PerspectiveView;
import com.garrobex.hub.settings.SettingsPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.adapter.CursorFactory;
import app.list.item.ItemListController;
import app.util.AbstractPredicate;
import provider.AccountContract;
import provider.AccountUris;
import stubs.companion.Companion;

/** The hub's item list: the rows are the messages of the perspective shown. */
@RunWith(RobolectricTestRunner.class)
public class ItemListUIDelegateTest {
    private static final String MESSAGE = "vnd.android.cursor.item/vnd.bb.email-message";

    /** The perspectives are shared by the process; each test's application starts them again. */
    @Before
    public void startPerspectivesAgain() throws Exception {
        java.lang.reflect.Field initialized = PerspectiveManager.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
    }

    private static long insert(Context context, Uri uri, Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return Long.parseLong(context.getContentResolver().insert(uri, v).getLastPathSegment());
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!done.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void rowsAreTheMessagesOfTheAccountShown() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Companion.install(activity);
        Uri accounts = AccountUris.withAccountAuthority(AccountContract.AccountColumns.contentUri);
        Uri types = Uri.parse("content://com.garrobex.unified.account.registry/accountmimetype");
        Uri list = provider.DataGraphUris.withDataGraphAuthority(app.datagraph.DataGraphUris.ENTITY_W_SEP_URI);
        long work = insert(activity, accounts, "display_name", "Work", "name", "ann@work.example",
                "type", "com.garrobex.email.unified", "capabilities", 1073741824L, "status", 0);
        long home = insert(activity, accounts, "display_name", "Home", "name", "ann@home.example",
                "type", "com.garrobex.email.unified", "capabilities", 1073741824L, "status", 0);
        for (long account : new long[]{work, home}) {
            insert(activity, types, "account_id", account, "mime_type", MESSAGE, "query_mode", 1);
        }
        insert(activity, list, "account_id", work, "mime_type", MESSAGE, "primary_text", "Lunch",
                "uri", "content://com.garrobex.message.provider/message/1", "state", 128, "system_state", 4, "timestamp_override", 1);
        insert(activity, list, "account_id", work, "mime_type", MESSAGE, "primary_text", "Budget",
                "uri", "content://com.garrobex.message.provider/message/2", "state", 128, "system_state", 4, "timestamp_override", 2);
        insert(activity, list, "account_id", home, "mime_type", MESSAGE, "primary_text", "Photos",
                "uri", "content://com.garrobex.message.provider/message/3", "state", 128, "system_state", 4, "timestamp_override", 3);

        final PerspectiveManager manager = new PerspectiveManager(activity, activity.getLoaderManager());
        manager.start(activity.getLoaderManager());
        final AbstractPredicate<AbstractPerspective> workView = new AbstractPredicate<AbstractPerspective>() {
            @Override
            public boolean test(AbstractPerspective perspective) {
                return perspective instanceof AccountPerspective && "Work".equals(perspective.getTitle());
            }
        };
        await(() -> manager.getPerspectives(workView).size() == 1 && PerspectiveManager.getController().isInitialized());
        final Perspective shown = manager.getPerspectives(workView).iterator().next();
        PerspectiveManager.getSelection().selectPerspective(shown.getId(), true);
        final Intent[] opened = new Intent[1];
        PerspectiveView view = (PerspectiveView) Proxy.newProxyInstance(PerspectiveView.class.getClassLoader(),
                new Class<?>[]{PerspectiveView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("startIntent")) {
                        opened[0] = (Intent) args[0];
                    }
                    return method.getName().equals("getPerspective") ? shown
                            : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });

        final ItemListUIDelegate items = new ItemListUIDelegate(activity,
                new ItemListController(activity, new SettingsPreferences(activity)), view);
        items.initLoader(activity.getLoaderManager(), 20);
        await(() -> items.getAdapter().getCount() == 2);

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) items.getAdapter().getItem(i);
            rows.add(row.getString(row.getColumnIndexOrThrow("primary_text")));
        }
        // newest first: a day header's batch selection takes the rows below it as the prior ones
        assertEquals("[Budget, Lunch]", rows.toString());
        // the two rows under the header of their day
        assertEquals(3, items.getItemListAdapter().getItemCount());

        // the header's batch menu: delete prior and mark prior read, for the shown view's types
        android.os.Bundle details = new android.os.Bundle();
        details.putLong("header_date", 5L);
        Menu menu = new PopupMenu(activity, null).getMenu();
        items.populateMenu(menu, details, d -> false);
        assertEquals(2, menu.size());
        assertEquals("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_PRIOR_READ", menu.getItem(1).getIntent().getAction());
        assertEquals("[" + MESSAGE + "]", menu.getItem(1).getIntent().getStringArrayListExtra("prior_mimetype_list").toString());

        // a tapped row opens with what the viewer reads of it, and the list's query for its pager
        items.onItemClicked(items.getAdapter().getItem(1));
        assertEquals("content://com.garrobex.message.provider/message/1", opened[0].getDataString());
        assertEquals(work, opened[0].getLongExtra("account_id", -1));
        assertEquals(128, opened[0].getLongExtra("state", -1));
        assertNotNull(opened[0].getBundleExtra("prior_content_query").getParcelable("prior_content_query"));
    }

    @Test
    public void longPressedRowGetsTheMenuServiceItems() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Companion.install(activity);
        PerspectiveView view = (PerspectiveView) Proxy.newProxyInstance(PerspectiveView.class.getClassLoader(),
                new Class<?>[]{PerspectiveView.class}, (proxy, method, args) ->
                        method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        ItemListUIDelegate items = new ItemListUIDelegate(activity,
                new ItemListController(activity, new SettingsPreferences(activity)), view);
        MatrixCursor row = new MatrixCursor(new String[]{"uri", "mime_type", "state", "account_id"});
        row.addRow(new Object[]{"content://com.garrobex.message.provider/message/2", MESSAGE, 0x80L, 1L});
        row.moveToFirst();

        CursorFactory selection = items.getSelection();
        final Menu menu = new PopupMenu(activity, null).getMenu();
        assertEquals(true, selection.select(row));
        selection.onCreateSelectionMenu(menu);
        await(() -> menu.size() > 0);

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        // the companion's email menu provider: an unread, unflagged message
        assertEquals("[Delete, Mark read, Flag, File, Quick file]", titles.toString());
    }
}
