package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.CrossProfileApps;
import android.os.Looper;
import android.os.UserHandle;
import android.os.UserManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.garrobex.hub.R;
import com.garrobex.hub.perspective.PerspectiveManager;
import com.garrobex.hub.perspective.PerspectiveManagerTest;
import com.garrobex.hub.settings.HubSettingsActivity;
import com.garrobex.hub.ui.rules.RuleActivityTest;
import com.garrobex.profile.ProfileConnectionManager;
import com.garrobex.profile.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCrossProfileApps;
import org.robolectric.util.ReflectionHelpers;

import provider.AccountContract;
import provider.AccountUris;
import stubs.companion.Companion;

import java.util.ArrayList;
import java.util.List;

/** Settings > Accounts: a tap on an account opens its settings screen, the companion's or the hub's. */
@RunWith(RobolectricTestRunner.class)
public class AccountPreferenceTest {
    private static final String SETTINGS_SCREEN = "com.garrobex.email.settings.AccountSettingsActivity";
    private static final String COLOUR_SCREEN = "com.garrobex.email.settings.AccountColorActivity";

    /** The row of the settings list that shows the text, once the accounts have loaded. */
    private static View row(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            while (view.getParent() instanceof View && !(view.getParent() instanceof ListView)) {
                view = (View) view.getParent();
            }
            return view.getParent() instanceof ListView ? view : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = row(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A tap on the row: the list's item click, which the settings screen takes. */
    private static void tap(HubSettingsActivity settings, String text) {
        View row = row(settings.getWindow().getDecorView(), text);
        ListView list = (ListView) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    /**
     * Settings > Accounts on the stand-in companion, once it lists the accounts first and last, last's
     * column set to the value given (its profile, its type).
     */
    private static HubSettingsActivity accounts(Application app, String first, String last, String column, Object value)
            throws InterruptedException {
        Companion.install(app);
        RuleActivityTest.grantPermissions(app);
        // this process's earlier devices: their profile list, cross-profile state, agent connection and views are gone
        ReflectionHelpers.setStaticField(ProfileManager.class, "cachedProfiles", null);
        ReflectionHelpers.callStaticMethod(ProfileManager.class, "resetCrossProfileState");
        ReflectionHelpers.setField(ProfileConnectionManager.INSTANCE, "remoteService", null);
        ReflectionHelpers.setField(ProfileConnectionManager.INSTANCE, "connected", false);
        ReflectionHelpers.setStaticField(PerspectiveManager.class, "initialized", false);
        PerspectiveManagerTest.insertAccount(app, first);
        ContentValues values = new ContentValues();
        values.putObject(column, value);
        app.getContentResolver().update(AccountUris.withAccountAuthority(AccountContract.AccountColumns.contentUri),
                values, "_id = ?", new String[]{String.valueOf(PerspectiveManagerTest.insertAccount(app, last))});

        HubSettingsActivity settings = Robolectric.buildActivity(HubSettingsActivity.class,
                new Intent("com.garrobex.hub.settings.MANAGE_ACCOUNTS").setClass(app, HubSettingsActivity.class))
                .setup().get();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && row(settings.getWindow().getDecorView(), last) == null; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return settings;
    }

    /** An account of this profile opens the screen here, one of the work profile there. */
    @Test
    public void aTapOnAnAccountOpensItsSettingsInItsProfile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(UserManager.class)).addProfile(0, 10, "Work",
                android.content.pm.UserInfo.FLAG_MANAGED_PROFILE);
        ShadowCrossProfileApps apps = shadowOf(app.getSystemService(CrossProfileApps.class));
        apps.addTargetUserProfile(UserHandle.of(10));
        apps.setInteractAcrossProfilesAppOp(AppOpsManager.MODE_ALLOWED);
        HubSettingsActivity settings = accounts(app, "Home", "Office", "profile_id", 10);
        tap(settings, "Home");
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("1", edit.getData().getQueryParameter("ACCOUNT_ID"));
        assertEquals(SETTINGS_SCREEN, app.getPackageManager().resolveActivity(edit, 0).activityInfo.name);

        tap(settings, "Office");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowCrossProfileApps.StartedActivity there = apps.getNextStartedActivity();
        assertEquals(UserHandle.of(10), there.getUserHandle());
        assertEquals(SETTINGS_SCREEN, there.getComponentName().getClassName());
        assertEquals("2", there.getIntent().getData().getQueryParameter("ACCOUNT_ID"));
    }

    /** Default accounts with none chosen yet: the first account of this profile is shown as the default. */
    @Test
    public void defaultAccountsShowTheFirstAccountWhenNoneWasChosen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        accounts(app, "Home", "Office", "status", 0);
        HubSettingsActivity defaults = Robolectric.buildActivity(HubSettingsActivity.class,
                new Intent("com.garrobex.hub.settings.GENERAL_DEFAULT_EMAIL_ACCOUNTS").setClass(app, HubSettingsActivity.class))
                .setup().get();
        Preference personal = ((PreferenceFragmentCompat) defaults.getSupportFragmentManager().findFragmentById(R.id.container))
                .findPreference(app.getString(R.string.pref_key_default_account));
        assertEquals("Home", String.valueOf(personal.getSummary()));
    }

    /** An app account opens the hub's settings for it; its Colour, the companion's colour screen, whose colour shows on return. */
    @Test
    public void anAppAccountOpensTheHubsSettingsForIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        tap(accounts(app, "Home", "Calendar", "type", "com.garrobex.calendar"), "Calendar");
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(HubSettingsActivity.class.getName(), app.getPackageManager().resolveActivity(edit, 0).activityInfo.name);

        ActivityController<HubSettingsActivity> account = Robolectric.buildActivity(HubSettingsActivity.class,
                edit.setClass(app, HubSettingsActivity.class)).setup();
        ((PreferenceFragmentCompat) account.get().getSupportFragmentManager().findFragmentById(R.id.container))
                .findPreference(app.getString(R.string.pref_key_acc_color)).performClick();
        Intent colour = shadowOf(app).getNextStartedActivity();
        assertEquals(COLOUR_SCREEN, colour.getComponent().getClassName());
        assertEquals(2L, colour.getLongExtra("account_id", -1));

        // the colour screen stores the colour picked on the account's row while the settings are hidden
        account.pause().stop();
        ContentValues green = new ContentValues();
        green.put("color", 0xFF4CAF50);
        app.getContentResolver().update(AccountContract.AccountColumns.CONTENT_URI, green, "_id = ?", new String[]{"2"});
        account.start().resume();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && account.get().findViewById(R.id.color_hint).isShown(); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(account.get().findViewById(R.id.color_hint).isShown());
    }

    /** An app account's Remove account dialog, kept through a recreation of the screen, still asks to remove that app. */
    @Test
    public void theRemoveAccountDialogOutlivesARecreation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HubSettingsActivity settings = accounts(app, "Home", "Calendar", "type", "com.garrobex.calendar");
        ContentValues removable = new ContentValues();
        removable.put("capabilities", 0x400000000000L);
        app.getContentResolver().update(AccountContract.AccountColumns.CONTENT_URI, removable, "_id = ?", new String[]{"2"});
        tap(settings, "Calendar");
        ActivityController<HubSettingsActivity> account = Robolectric.buildActivity(HubSettingsActivity.class,
                shadowOf(app).getNextStartedActivity().setClass(app, HubSettingsActivity.class)).setup();
        ArrayList<View> remove = new ArrayList<>();
        account.get().getWindow().getDecorView().findViewsWithText(remove, "Remove account", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        remove.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        account.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) account.get().getSupportFragmentManager().findFragmentByTag("remove3rdPartyApp");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.garrobex.calendar", sent.get(sent.size() - 1).getStringExtra("EXTRA_PACKAGE_NAME"));
    }
}
