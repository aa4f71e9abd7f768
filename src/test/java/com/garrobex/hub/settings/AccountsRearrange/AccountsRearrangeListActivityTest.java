package com.garrobex.hub.settings.AccountsRearrange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.hub.R;
import com.garrobex.hub.settings.SettingsPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.account.Account2;
import provider.AccountContract;
import provider.AccountUris;
import stubs.companion.Companion;

/** Settings > Accounts > rearrange: the companion's accounts in hub order; dragging one by its handle saves the custom order. */
@RunWith(RobolectricTestRunner.class)
public class AccountsRearrangeListActivityTest {

    private long insert(Context context, String name) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("name", name);
        v.put("package_name", "com.garrobex.email.unified");
        v.put("status", 0);
        return Long.parseLong(context.getContentResolver()
                .insert(AccountUris.withAccountAuthority(AccountContract.AccountColumns.contentUri), v).getLastPathSegment());
    }

    private static String title(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.title)).getText().toString();
    }

    private static void touch(ListView list, int action, View row) {
        long now = SystemClock.uptimeMillis();
        float x = list.getWidth() - 10;
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void dragsAnAccountAndSavesTheOrder() {
        Context context = RuntimeEnvironment.getApplication();
        Companion.install(context);
        long work = insert(context, "Alpha");
        long home = insert(context, "Beta");
        SettingsPreferences settings = new SettingsPreferences(context);
        assertNull(settings.getAccountSortOrder());

        ActivityController<AccountsRearrangeListActivity> controller =
                Robolectric.buildActivity(AccountsRearrangeListActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals("Alpha", title(list, 0));
        assertEquals("Beta", title(list, 1));

        // Drag the first row's handle down onto the second row.
        touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(0));
        touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(1));
        touch(list, MotionEvent.ACTION_UP, list.getChildAt(1));
        controller.pause();
        assertEquals(home + "," + work, settings.getAccountSortOrder());
        assertEquals("Beta", ((Account2) list.getAdapter().getItem(0)).getDisplayName());
    }
}
