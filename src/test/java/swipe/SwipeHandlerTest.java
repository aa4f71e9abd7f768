package swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.hub.perspective.PerspectiveView;
import com.garrobex.hub.settings.SettingsPreferences;
import com.garrobex.hub.ui.list.ItemListUIDelegate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import app.list.item.ItemListController;
import app.list.item.SwipeStateListener;
import app.menu.MenuItemBuilder;
import stubs.companion.Companion;

/** A swipe on a hub row: the side's configured action runs once its undo time is over. */
@RunWith(RobolectricTestRunner.class)
public class SwipeHandlerTest {

    @SuppressWarnings("unchecked")
    private static <T> T recorder(Class<T> type, final List<Object> calls) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(method.getName());
            if (method.getName().equals("performDelete")) {
                calls.add(args[0]);
            }
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }

    /** The companion installed, with one message; its row in the hub's entities. */
    private static Cursor messageRow(Activity activity) {
        Companion.install(activity);
        Uri entities = provider.DataGraphUris.withDataGraphAuthority(app.datagraph.DataGraphUris.ENTITY_URI);
        ContentValues v = new ContentValues();
        v.put("account_id", 1);
        v.put("mime_type", "vnd.android.cursor.item/vnd.bb.email-message");
        v.put("uri", "content://com.garrobex.message.provider/message/1");
        v.put("state", 128);
        v.put("system_state", 4);
        activity.getContentResolver().insert(entities, v);
        Cursor row = activity.getContentResolver().query(entities,
                app.datagraph.DataGraphUris.Columns.ENTITY_PROJECTION, null, null, null);
        assertTrue(row.moveToFirst());
        return row;
    }

    /** The rows' theme manager is shared by the process; a later test's application starts it again. */
    @After
    public void forgetTheThemeManager() throws Exception {
        java.lang.reflect.Field instance = app.theme.ThemeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void swipeFromTheLeftDeletesAfterTheUndoTime() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Cursor row = messageRow(activity);

        SettingsPreferences settings = new SettingsPreferences(activity);
        SwipeHandler handler = new SwipeHandler(activity, new MenuItemBuilder(activity), null);
        handler.applySettings(settings);
        List<Object> calls = new ArrayList<>();
        ItemListUIDelegate items = new ItemListUIDelegate(activity, new ItemListController(activity, settings),
                recorder(PerspectiveView.class, calls));
        items.setSwipeHandler(handler);
        SwipeStateListener ui = recorder(SwipeStateListener.class, new ArrayList<>());

        // delete is the left side's default setting; a swipe that is done starts it, undoable
        items.onItemStartOpen(ui, row);
        items.onItemSelected(ui, row);
        assertEquals("Undo", items.getSwipeLayout(row).label);
        long end = System.currentTimeMillis() + 5000;
        while (!calls.contains("performDelete") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // after the undo time, the delete of the Menu Service's item for the message is started
        Intent delete = (Intent) calls.get(calls.indexOf("performDelete") + 1);
        assertEquals("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE", delete.getAction());
        assertEquals(Uri.parse("content://com.garrobex.message.provider/message/1"), delete.getData());
    }

    @Test
    public void aSideSetToNoKnownActionNoLongerDeletes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Cursor row = messageRow(activity);
        SettingsPreferences settings = new SettingsPreferences(activity);
        SwipeHandler handler = new SwipeHandler(activity, new MenuItemBuilder(activity), null);
        handler.applySettings(settings);
        SwipeStateListener ui = recorder(SwipeStateListener.class, new ArrayList<>());
        assertEquals(1, handler.onSwipeLeft(row, ui, false));

        // the left side is changed from delete (its default) to a value that names no action
        android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(com.garrobex.hub.R.string.pref_key_left_swipe), "none").commit();
        handler.applySettings(settings);
        // the side no longer swipes: no delete runs with no icon shown
        assertEquals(-1, handler.onSwipeLeft(row, ui, false));
    }
}
