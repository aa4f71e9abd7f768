package com.garrobex.emailviews.ui.compose.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.compose.PermissionConfig;
import provider.AccountContract;
import stubs.companion.Companion;

/** The compose screen behind the dependency gate: what the activity runs once its check is satisfied. */
@RunWith(RobolectricTestRunner.class)
public class ComposeActivityTest {

    /** A spinner reports its selection on layout, as on a device (not at once, as Robolectric's shadow does). */
    @Before
    public void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void shadowSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    static long insertAccount(Context context, String address) {
        ContentValues v = new ContentValues();
        v.put("display_name", "Work");
        v.put("name", address);
        v.put("type", "com.garrobex.email");
        v.put("application_name", "Email Services");
        v.put("capabilities", 134217728L);
        v.put("status", 0);
        return Long.parseLong(context.getContentResolver().insert(AccountContract.ACCOUNT_CONTENT_URI, v).getLastPathSegment());
    }

    /** Creates the activity (it meets the gate and shows its dialog), then runs its initFromIntent. */
    static ComposeActivity behindTheGate(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionConfig.permissionNames);
        ComposeActivity activity = Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
        java.lang.reflect.Method init = ComposeActivity.class.getDeclaredMethod("initFromIntent");
        init.setAccessible(true);
        init.invoke(activity);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void mailtoFillsTheScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        insertAccount(app, "ann@work.example");
        ComposeActivity activity = behindTheGate(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:bob@work.example?subject=Lunch")));
        assertNotNull(activity.getComposeController().editor);
    }
}
