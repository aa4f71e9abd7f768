package com.garrobex.hub.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CREATE_PINNED_SHORTCUT: the account shortcut in the intent is pinned to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class PinShortcutHandlerTest {

    @Test
    public void pinsTheShortcutTheIntentCarries() {
        Application app = RuntimeEnvironment.getApplication();
        ShortcutInfo info = new ShortcutInfo.Builder(app, "account-42").setShortLabel("Work")
                .setIntent(new Intent("com.garrobex.intent.action.PIM_LAUNCH_ACCOUNT_VIEW").putExtra("account_id", 42L))
                .build();
        new PinShortcutHandler(app).handleIntent(new Intent("com.garrobex.intent.action.CREATE_PINNED_SHORTCUT")
                .putExtra("shortcut_info", info));
        ShortcutManager manager = app.getSystemService(ShortcutManager.class);
        assertEquals("account-42", manager.getPinnedShortcuts().get(0).getId());
    }
}
