package com.garrobex.hub.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.garrobex.hub.R;
import com.garrobex.hub.perspective.PerspectiveManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.widget.WidgetType;
import contract.EmailContract;
import model.widget.WidgetConfig;
import provider.AccountRegistryUris;
import provider.DataGraphUris;
import stubs.companion.Companion;

/** A widget set to an account lists that account's messages the hub shows, then its footer row. */
@RunWith(RobolectricTestRunner.class)
public class WidgetServiceTest {

    @Test
    public void anAccountWidgetListsItsMessages() {
        Application context = RuntimeEnvironment.getApplication();
        Companion.install(context);
        long work = PerspectiveManagerTest.insertAccount(context, "Work");
        for (int mode = 1; mode <= 2; mode++) {
            ContentValues type = new ContentValues();
            type.put("account_id", work);
            type.put("mime_type", "vnd.android.cursor.item/vnd.bb.email-message");
            type.put("query_mode", mode);
            context.getContentResolver().insert(AccountRegistryUris.withAccountRegistryAuthority(
                    EmailContract.AccountMimeType.CONTENT_URI), type);
        }
        ContentValues message = new ContentValues();
        message.put("account_id", work);
        message.put("mime_type", "vnd.android.cursor.item/vnd.bb.email-message");
        message.put("primary_text", "bob@work.example");
        message.put("secondary_text", "Lunch");
        message.put("state", 0);
        message.put("system_state", 4);
        context.getContentResolver().insert(DataGraphUris.withDataGraphAuthority(
                app.datagraph.DataGraphUris.ENTITY_URI), message);
        // a message hidden in the hub (system_state bit 4 cleared) is left out of the widget too
        message.put("secondary_text", "Budget");
        message.put("system_state", 0);
        context.getContentResolver().insert(DataGraphUris.withDataGraphAuthority(
                app.datagraph.DataGraphUris.ENTITY_URI), message);
        WidgetConfig config = new WidgetConfig();
        config.setType(WidgetType.ACCOUNT);
        config.setAccountId(work);
        config.writeToPreferences(WidgetUtils.getWidgetPreferences(context, 1));

        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(WidgetService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
        rows.onCreate();
        rows.onDataSetChanged();
        assertEquals(2, rows.getCount());
        View row = rows.getViewAt(0).apply(context, new FrameLayout(context));
        assertEquals("Lunch", ((TextView) row.findViewById(R.id.wlo_twolines_widget_content_second_line)).getText().toString());
    }
}
