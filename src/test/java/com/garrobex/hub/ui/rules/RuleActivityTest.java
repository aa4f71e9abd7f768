package com.garrobex.hub.ui.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.garrobex.hub.R;
import com.garrobex.hub.perspective.PerspectiveManagerTest;
import com.garrobex.widget.tags.contact.email.EmailTags;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.compose.PermissionConfig;
import app.provider.UserRuleContract;
import provider.FolderContract;
import stubs.companion.Companion;

/** A new rule for a sender, saved on the return from its alert settings, is stored once. */
@RunWith(RobolectricTestRunner.class)
public class RuleActivityTest {

    private static int count(Application app) {
        try (Cursor c = app.getContentResolver().query(UserRuleContract.userRuleUri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The app's and the companion's runtime permissions, which the settings screens check first. */
    public static void grantPermissions(Application app) {
        shadowOf(app).grantPermissions(PermissionConfig.permissionNames);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_SMS, Manifest.permission.WRITE_CALENDAR, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** A new rule's screen for the account Work, once its account list has loaded (the stand-in's device accounts). */
    private static RuleActivity newRule(Application app) throws InterruptedException {
        Companion.install(app);
        grantPermissions(app);
        PerspectiveManagerTest.insertAccount(app, "Work");
        RuleActivity activity = Robolectric.buildActivity(RuleActivity.class,
                new Intent(app, RuleActivity.class).putExtra("mode", 0)).setup().get();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && activity.<android.widget.Spinner>findViewById(R.id.rule_email_accounts).getCount() == 0; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    @Test
    public void aNewRuleIsStoredOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RuleActivity activity = newRule(app);
        // the loaded screen takes the typing
        activity.<EditText>findViewById(R.id.rule_name).setText("From Bob");
        activity.<EmailTags>findViewById(R.id.rule_sender).addAddresses("bob@work.example");

        activity.onActivityResult(1, Activity.RESULT_OK, new Intent());
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !activity.isFinishing(); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, count(app));
    }

    /** With no unified account on the device, a new rule is still stored on the return from its alert settings. */
    @Test
    public void aNewRuleWithNoAccountIsStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        grantPermissions(app);
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);
        RuleActivity activity = Robolectric.buildActivity(RuleActivity.class,
                new Intent(app, RuleActivity.class).putExtra("mode", 0)).setup().get();
        loads.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        activity.<EditText>findViewById(R.id.rule_name).setText("From Bob");
        activity.<EmailTags>findViewById(R.id.rule_sender).addAddresses("bob@work.example");

        activity.onActivityResult(1, Activity.RESULT_OK, new Intent());
        loads.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count(app));
    }

    /** The folder button opens the folder picker; the folder picked shows in the rule; cleared, the plain text. */
    @Test
    public void theFolderButtonPicksTheRulesFolder() throws Exception {
        RuleActivity activity = newRule(RuntimeEnvironment.getApplication());
        activity.findViewById(R.id.in_folder_button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.garrobex.intent.action.SELECT_FOLDER", pick.getAction());

        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("account_id", 1L)
                .putExtra("dst_folder_id", 2L).putExtra("folder_name", "Archive"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Archive", activity.<TextView>findViewById(R.id.in_folder).getText().toString());
        activity.findViewById(R.id.in_folder_delete_button).performClick();
        assertEquals("In folder", activity.<TextView>findViewById(R.id.in_folder).getText().toString());
    }

    /** A new rule reads "In folder"; a name alone leaves Next off, a sender turns it on. */
    @Test
    public void aNameAloneLeavesNextOff() throws Exception {
        RuleActivity activity = newRule(RuntimeEnvironment.getApplication());
        assertEquals("In folder", activity.<TextView>findViewById(R.id.in_folder).getText().toString());
        MenuItem next = activity.<Toolbar>findViewById(R.id.edit_toolbar).getMenu().findItem(R.id.menu_next);
        activity.<EditText>findViewById(R.id.rule_name).setText("From Bob");
        assertFalse(next.isEnabled());
        activity.<EmailTags>findViewById(R.id.rule_sender).addAddresses("bob@work.example");
        assertTrue(next.isEnabled());
    }

    /** A rule's alert settings left before its stored settings have loaded close without a crash. */
    @Test
    public void alertSettingsLeftWhileLoadingClose() {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);
        Robolectric.buildActivity(AlertSettings.class, new Intent(app, AlertSettings.class)
                .putExtra("ruleId", 1L).putExtra("ruleName", "From Bob")).setup().pause().stop().destroy();
        loads.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A stored rule filed to a folder of its account opens with its name and that folder. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aStoredRuleOpensWithItsFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        grantPermissions(app);
        long work = PerspectiveManagerTest.insertAccount(app, "Work");
        ContentValues folder = new ContentValues();
        folder.put("account_id", work);
        folder.put("name", "Invoices and receipts from suppliers");
        ContentValues rule = new ContentValues();
        rule.put("name", "Bills");
        rule.put("account_id", work);
        rule.put("sender", "bills@work.example");
        rule.put("folder_id", ContentUris.parseId(app.getContentResolver().insert(FolderContract.Folder.CONTENT_URI, folder)));
        app.getContentResolver().insert(UserRuleContract.userRuleUri, rule);
        // the rule loads off the main thread once the screen is laid out; the folder's name takes two lines
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);
        RuleActivity activity = Robolectric.buildActivity(RuleActivity.class, new Intent(app, RuleActivity.class)
                .putExtra("mode", 2).putExtra("ruleName", "Bills")).setup().get();
        EditText name = activity.findViewById(R.id.rule_name);
        loads.runAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        loads.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bills", name.getText().toString());
        assertEquals("Invoices and receipts from suppliers", activity.<TextView>findViewById(R.id.in_folder).getText().toString());
    }
}
