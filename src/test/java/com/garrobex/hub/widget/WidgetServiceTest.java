package com.garrobex.hub.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.garrobex.hub.R;
import com.garrobex.hub.perspective.PerspectiveManagerTest;
import com.garrobex.hub.perspective.PerspectiveMemento;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import app.settings.GsonPrefStore;
import app.widget.WidgetType;
import contract.EmailContract;
import model.widget.WidgetConfig;
import provider.AccountRegistryUris;
import provider.DataGraphUris;
import stubs.companion.Companion;

/**
 * A widget set to an account, or to a custom view, lists the messages the hub shows there, then its
 * footer row.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetServiceTest {

    /** The account Work with its message Lunch the hub shows, and Budget, which it hides; Work's id. */
    private static long workWithMessages(Application context) {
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
        return work;
    }

    /** Widget 1 set up with the config: it lists Lunch, then its footer row. */
    private static RemoteViewsService.RemoteViewsFactory listsLunch(Application context, WidgetConfig config) {
        config.writeToPreferences(WidgetUtils.getWidgetPreferences(context, 1));
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(WidgetService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
        rows.onCreate();
        rows.onDataSetChanged();
        assertEquals(2, rows.getCount());
        View row = rows.getViewAt(0).apply(context, new FrameLayout(context));
        assertEquals("Lunch", ((TextView) row.findViewById(R.id.wlo_twolines_widget_content_second_line)).getText().toString());
        return rows;
    }

    @Test
    public void anAccountWidgetListsItsMessages() {
        Application context = RuntimeEnvironment.getApplication();
        WidgetConfig config = new WidgetConfig();
        config.setType(WidgetType.ACCOUNT);
        config.setAccountId(workWithMessages(context));
        listsLunch(context, config);
    }

    /** A widget of a custom view lists the view's messages, the ones the hub's view lists. */
    @Test
    public void aCustomViewWidgetListsItsMessages() {
        Application context = RuntimeEnvironment.getApplication();
        long work = workWithMessages(context);
        new GsonPrefStore(PreferenceManager.getDefaultSharedPreferences(context)).putObject("perspective_cache",
                new ArrayList<>(Arrays.asList(new PerspectiveMemento("Tide desk", Arrays.asList(work),
                        new SparseBooleanArray(), null, null))));
        WidgetConfig config = new WidgetConfig();
        config.setType(WidgetType.CUSTOM);
        config.setCustomName("Tide desk");
        listsLunch(context, config);
    }

    /** A widget of a custom view deleted in the hub takes a change of the view's account without a crash. */
    @Test
    public void aWidgetOfADeletedViewTakesAnAccountChange() {
        Application context = RuntimeEnvironment.getApplication();
        long work = workWithMessages(context);
        GsonPrefStore views = new GsonPrefStore(PreferenceManager.getDefaultSharedPreferences(context));
        views.putObject("perspective_cache", new ArrayList<>(Arrays.asList(new PerspectiveMemento("Tide desk",
                Arrays.asList(work), new SparseBooleanArray(), null, null))));
        WidgetConfig config = new WidgetConfig();
        config.setType(WidgetType.CUSTOM);
        config.setCustomName("Tide desk");
        RemoteViewsService.RemoteViewsFactory rows = listsLunch(context, config);
        views.putObject("perspective_cache", new ArrayList<PerspectiveMemento>());
        ((WidgetAccountMonitor.AccountListener) rows).onAccountChanged(work);
    }
}
