package com.garrobex.hub.accounts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.garrobex.hub.R;
import com.garrobex.hub.perspective.PerspectiveManagerTest;
import com.garrobex.hub.settings.HubSettingsActivity;
import com.garrobex.hub.ui.HubActivity;
import com.garrobex.hub.ui.rules.RuleActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import provider.AccountContract;
import provider.AccountUris;
import stubs.companion.Companion;

/** Add account opened from Settings with no hub running offers the existing account's delegate mailboxes. */
@RunWith(RobolectricTestRunner.class)
public class AddAccountDisambiguatorActivityTest {

    private static String lastTitle(AddAccountDisambiguatorActivity chooser) {
        PreferenceScreen root = ((PreferenceFragmentCompat) chooser.getSupportFragmentManager()
                .findFragmentByTag("AddAccountDisambiguator")).getPreferenceScreen();
        return root.getPreference(root.getPreferenceCount() - 1).getTitle().toString();
    }

    @Test
    public void theChooserOffersTheExistingAccountWithNoHub() throws Exception {
        new PerspectiveManagerTest().startPerspectivesAgain();
        // no hub (one an earlier test created is gone)
        java.lang.reflect.Field hub = HubActivity.class.getDeclaredField("instance");
        hub.setAccessible(true);
        hub.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        RuleActivityTest.grantPermissions(app);
        long work = PerspectiveManagerTest.insertAccount(app, "Work");
        ContentValues delegates = new ContentValues();
        delegates.put("capabilities", 1073741824L | 281474976710656L);
        app.getContentResolver().update(AccountUris.withAccountAuthority(AccountContract.AccountColumns.contentUri),
                delegates, "_id = ?", new String[] {Long.toString(work)});
        // Settings > Accounts, which loads the accounts
        HubSettingsActivity settings = Robolectric.buildActivity(HubSettingsActivity.class,
                new Intent(app.getString(R.string.pref_manage_accounts_action))).setup().get();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && settings.getAccount(work) == null; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        AddAccountDisambiguatorActivity chooser = Robolectric.buildActivity(AddAccountDisambiguatorActivity.class).setup().get();
        String title = app.getString(R.string.add_hub_plus_delegate_account_title);
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !title.equals(lastTitle(chooser)); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(title, lastTitle(chooser));
    }
}
