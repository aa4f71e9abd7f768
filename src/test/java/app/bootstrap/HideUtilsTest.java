package app.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.hub.R;
import com.garrobex.hub.ui.HubActivity;
import com.garrobex.menu.MenuItemDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.companion.Companion;

/**
 * A Delete the hub takes hides the item and shows the Undo snack bar: Undo shows the item again
 * and deletes nothing; a snack bar left to run out lets the Delete run.
 */
@RunWith(RobolectricTestRunner.class)
public class HideUtilsTest {
    private static final Uri MESSAGES = Uri.parse("content://com.garrobex.message.provider/message");
    private static final Uri ROWS = Uri.parse("content://com.garrobex.datagraph.provider/entity_w_sep");

    private static long count(Context context, Uri uri, String selection) {
        try (Cursor c = context.getContentResolver().query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void deleteShowsUndoThatTakesItBack() {
        Context app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        ContentValues message = new ContentValues();
        message.put("subject", "Budget");
        Uri uri = app.getContentResolver().insert(MESSAGES, message);
        ContentValues row = new ContentValues();
        row.put("uri", uri.toString());
        row.put("system_state", 4);
        app.getContentResolver().insert(ROWS, row);
        org.robolectric.android.controller.ActivityController<HubActivity> controller =
                Robolectric.buildActivity(HubActivity.class).setup();
        HubActivity hub = controller.get();
        Intent intent = new Intent("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE").setData(uri)
                .setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.email.service.EmailIntentService"));
        MenuItemDetails delete = new MenuItemDetails(intent, 1, "com.garrobex.infrastructure", "Delete", 0);
        delete.setStartAsService(true);

        assertTrue(hub.handleMenuItem(delete));
        runFor(200);
        assertEquals(0, count(app, ROWS, "system_state & 4"));
        View undo = find(hub.findViewById(R.id.snackbar), "Undo");
        undo.performClick();
        runFor(200);
        assertEquals(1, count(app, ROWS, "system_state & 4"));
        runFor(11000);
        assertEquals(1, count(app, MESSAGES, null));

        hub.handleMenuItem(delete);
        runFor(11000);
        assertEquals(0, count(app, MESSAGES, null));
        controller.pause().stop().destroy(); // no running hub is left for the next test
    }
}
