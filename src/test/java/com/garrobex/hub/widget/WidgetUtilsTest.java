package com.garrobex.hub.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.garrobex.hub.R;
import com.garrobex.hub.perspective.PerspectiveManagerTest;
import com.garrobex.hub.ui.rules.RuleActivityTest;
import com.garrobex.hub.widget.configuration.WidgetConfigureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.account.Account2;
import app.widget.WidgetType;
import model.widget.WidgetConfig;
import provider.AccountContract;
import provider.AccountUris;
import stubs.companion.Companion;

/**
 * The widget's configuration offers the accounts the hub lists: not one disabled (status 32); the
 * view chosen there is the one the widget keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetUtilsTest {

    @Test
    public void aDisabledAccountIsNotOffered() {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        PerspectiveManagerTest.insertAccount(app, "Work");
        long old = PerspectiveManagerTest.insertAccount(app, "Old");
        ContentValues disabled = new ContentValues();
        disabled.put("status", 32);
        app.getContentResolver().update(AccountUris.withAccountAuthority(AccountContract.AccountColumns.contentUri),
                disabled, "_id = ?", new String[] {Long.toString(old)});

        java.util.List<Account2> accounts = WidgetUtils.getAccounts(app);
        assertEquals(1, accounts.size());
        assertEquals("Work", accounts.get(0).getDisplayName());
    }

    /** A widget set to an account, configured again with the Hub view, shows the Hub view. */
    @Test
    public void theHubViewChosenReplacesAnAccount() {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        RuleActivityTest.grantPermissions(app);
        WidgetConfig account = new WidgetConfig();
        account.setType(WidgetType.ACCOUNT);
        account.setAccountId(PerspectiveManagerTest.insertAccount(app, "Work"));
        account.writeToPreferences(WidgetUtils.getWidgetPreferences(app, 1));

        WidgetConfigureActivity activity = Robolectric.buildActivity(WidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1))
                .setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("configuration_fragment");
        PreferenceCategory views = (PreferenceCategory) fragment.findPreference(app.getString(R.string.pref_key_views_category));
        Preference hub = views.getPreference(0);
        assertEquals("Hub", hub.getTitle().toString());
        hub.getOnPreferenceClickListener().onPreferenceClick(hub);

        assertEquals(WidgetType.DEFAULT, WidgetConfig.CREATOR.fromPreferences(WidgetUtils.getWidgetPreferences(app, 1)).getType());
    }
}
