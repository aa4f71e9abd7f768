package com.garrobex.analytics.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.provider.UserRuleContract;
import stubs.companion.Companion;

/** A user-created rule goes to the analytics provider and comes back as the same value. */
@RunWith(RobolectricTestRunner.class)
public class RuleValueTest {
    @Test
    public void ruleRoundTripThroughTheAnalyticsProvider() {
        Context context = RuntimeEnvironment.getApplication();
        Companion.install(context);
        ContentResolver cr = context.getContentResolver();

        UserCreatedRuleValue rule = new UserCreatedRuleValue();
        rule.name = "Boss";
        rule.accountId = 4;
        rule.accountName = "work";
        rule.enabled = false;
        rule.senders = new String[]{"boss@example.com", "ceo@example.com"};
        rule.subject = "urgent";
        cr.insert(UserRuleContract.userRuleUri, rule.toContentValues(true));

        try (Cursor c = cr.query(UserRuleContract.userRuleUri, UserRuleContract.columns,
                UserRuleContract.rule_selection,
                new String[]{"Boss", "4", "work", "boss@example.com;ceo@example.com"}, null)) {
            c.moveToFirst();
            UserCreatedRuleValue read = new UserCreatedRuleValue();
            read.fromCursor(c);
            assertEquals(1, c.getCount());
            assertArrayEquals(rule.senders, read.senders);
            assertFalse(read.enabled);
            assertNull(read.recipients);
            assertEquals(-1, read.folderId);
            assertEquals("urgent", read.subject);
        }
    }
}
