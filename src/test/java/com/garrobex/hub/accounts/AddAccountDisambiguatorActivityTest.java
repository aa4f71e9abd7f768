package com.garrobex.hub.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.garrobex.hub.R;
import com.garrobex.hub.perspective.PerspectiveManagerTest;
import com.garrobex.hub.settings.HubSettingsActivity;
import com.garrobex.hub.settings.applications.InstalledApplicationsListActivity;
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

/** Add account opened from Settings with no hub running: an existing account's delegate mailboxes, app accounts. */
@RunWith(RobolectricTestRunner.class)
public class AddAccountDisambiguatorActivityTest {

    private static String lastTitle(AddAccountDisambiguatorActivity chooser) {
        PreferenceScreen root = root(chooser);
        return root.getPreference(root.getPreferenceCount() - 1).getTitle().toString();
    }

    /** Settings > Accounts (which loads the accounts, with no hub running) and the add-account chooser. */
    private static AddAccountDisambiguatorActivity openChooser(Application app, String... delegateAccounts) throws Exception {
        new PerspectiveManagerTest().startPerspectivesAgain();
        // no hub (one an earlier test created is gone)
        java.lang.reflect.Field hub = HubActivity.class.getDeclaredField("instance");
        hub.setAccessible(true);
        hub.set(null, null);
        Companion.install(app);
        RuleActivityTest.grantPermissions(app);
        long last = 0;
        for (String name : delegateAccounts) {
            last = PerspectiveManagerTest.insertAccount(app, name);
            ContentValues delegates = new ContentValues();
            delegates.put("capabilities", 1073741824L | 281474976710656L);
            app.getContentResolver().update(AccountUris.withAccountAuthority(AccountContract.AccountColumns.contentUri),
                    delegates, "_id = ?", new String[] {Long.toString(last)});
        }
        HubSettingsActivity settings = Robolectric.buildActivity(HubSettingsActivity.class,
                new Intent(app.getString(R.string.pref_manage_accounts_action))).setup().get();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && settings.getAccount(last) == null; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        AddAccountDisambiguatorActivity chooser = Robolectric.buildActivity(AddAccountDisambiguatorActivity.class).setup().get();
        String title = app.getString(R.string.add_hub_plus_delegate_account_title);
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !title.equals(lastTitle(chooser)); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return chooser;
    }

    private static PreferenceScreen root(AddAccountDisambiguatorActivity chooser) {
        return ((PreferenceFragmentCompat) chooser.getSupportFragmentManager()
                .findFragmentByTag("AddAccountDisambiguator")).getPreferenceScreen();
    }

    @Test
    public void theChooserOffersTheExistingAccountWithNoHub() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AddAccountDisambiguatorActivity chooser = openChooser(app, "Work");
        assertEquals(app.getString(R.string.add_hub_plus_delegate_account_title), lastTitle(chooser));
    }

    @Test
    public void aPickedAccountsSharedMailboxGoesToTheCompanion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AddAccountDisambiguatorActivity chooser = openChooser(app, "Work", "Home");
        PreferenceScreen root = root(chooser);
        ListPreference accounts = (ListPreference) root.getPreference(root.getPreferenceCount() - 1);
        // Work picked in the list of accounts: the dialog asks for the mailbox's address
        accounts.callChangeListener(accounts.getEntryValues()[0].toString());
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ((DialogFragment) chooser.getSupportFragmentManager()
                .findFragmentByTag("SharedDelegateInput")).getDialog();
        assertEquals(app.getString(R.string.add_hub_plus_delegate_email_input_dialog_title),
                ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        ((EditText) dialog.findViewById(R.id.user_name_input)).setText("shared@work.example");
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent sent;
        do {
            sent = shadowOf(app).getNextStartedActivity();
        } while (sent != null && !"com.garrobex.email.CREATE_ACCOUNT".equals(sent.getAction()));
        assertEquals(accounts.getEntryValues()[0].toString(), Long.toString(sent.getLongExtra("ACCOUNT_ID_INTERNAL", -1)));
        assertEquals("shared@work.example", sent.getStringExtra("ACCOUNT_NAME"));
    }

    @Test
    public void anAppPickedFromTheAppAccountEntryIsAddedAsAnAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AddAccountDisambiguatorActivity chooser = openChooser(app, "Work");
        // the companion's account refresh receiver is there: the entry lists the installed apps
        Preference entry = root(chooser).getPreference(1);
        assertEquals(app.getString(R.string.add_3rd_party_account_title_enabled), entry.getTitle().toString());
        entry.performClick();
        Intent list = shadowOf(app).getNextStartedActivity();
        InstalledApplicationsListActivity apps = Robolectric.buildActivity(InstalledApplicationsListActivity.class, list)
                .setup().get();
        ListView rows = apps.findViewById(R.id.list);
        View row = rows.getAdapter().getView(0, null, rows);
        String label = ((TextView) row.findViewById(R.id.title)).getText().toString();
        // the app picked, then its category: the companion adds it as an account
        row.findViewById(R.id.list_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog categories = (android.app.AlertDialog) ((DialogFragment) apps.getSupportFragmentManager()
                .findFragmentByTag("categories")).getDialog();
        categories.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        try (Cursor added = app.getContentResolver().query(AccountContract.AccountColumns.CONTENT_URI,
                new String[] {"display_name"}, "type = ?", new String[] {app.getPackageName()}, null)) {
            assertTrue(added.moveToFirst());
            assertEquals(label, added.getString(0));
        }
    }
}
