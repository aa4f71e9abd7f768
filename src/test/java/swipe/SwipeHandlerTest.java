package swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.hub.perspective.PerspectiveView;
import com.garrobex.hub.settings.SettingsPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import app.list.item.SwipeStateListener;
import app.menu.MenuItemBuilder;
import app.swipe.callback.SwipeItemListener;
import stubs.companion.Companion;

/** A swipe on a hub row: the side's configured action is prepared and run. */
@RunWith(RobolectricTestRunner.class)
public class SwipeHandlerTest {

    @SuppressWarnings("unchecked")
    private static <T> T recorder(Class<T> type, final List<String> calls) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(method.getName() + (args != null && args.length > 0 && args[args.length - 1] instanceof Boolean
                    ? " " + args[args.length - 1] : ""));
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }

    @Test
    public void leftSwipeOnAMessageRunsTheDeleteAction() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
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

        SwipeHandler handler = new SwipeHandler(activity, new MenuItemBuilder(activity), null);
        handler.applySettings(new SettingsPreferences(activity));
        List<String> ui = new ArrayList<>();
        // delete is the left side's default setting
        assertEquals(1, handler.onSwipeLeft(row, recorder(SwipeStateListener.class, ui), false));
        assertTrue(ui.toString(), ui.contains("setLeftSwipeEnabled true"));

        List<String> calls = new ArrayList<>();
        SwipeActionListener action = handler.createSwipeAction(row, recorder(SwipeStateListener.class, ui),
                recorder(SwipeItemListener.class, calls), true, recorder(PerspectiveView.class, calls), null);
        assertTrue(action instanceof DeleteSwipeAction);
        assertTrue(action.canUndo());
        action.finish();
        long end = System.currentTimeMillis() + 5000;
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // the Menu Service gives no delete item for the message here, so the row is revealed again
        assertEquals(activity.getString(com.garrobex.hub.R.string.commonui_swipe_gesture_not_available),
                ShadowToast.getTextOfLatestToast());
    }
}
