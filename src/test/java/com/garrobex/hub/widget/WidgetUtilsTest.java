package com.garrobex.hub.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;

import com.garrobex.hub.perspective.PerspectiveManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.account.Account2;
import provider.AccountContract;
import provider.AccountUris;
import stubs.companion.Companion;

/** The widget's configuration offers the accounts the hub lists: not one disabled (status 32). */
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
}
