package com.garrobex.hub.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.garrobex.hub.ui.HubBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * CREATE_PINNED_SHORTCUT: the account shortcut in the intent is pinned to the home screen;
 * MODIFY_SHORTCUT adds an account's shortcut and asks for that pin.
 */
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

    @Test
    public void modifyShortcutAddsTheAccountsShortcutAndAsksForItsPin() {
        Application app = RuntimeEnvironment.getApplication();
        new HubBroadcastReceiver().onReceive(app, new Intent("com.garrobex.hub.ui.MODIFY_SHORTCUT")
                .putExtra("ACCOUNT_ID", 2L).putExtra("DISPLAY_NAME", "Home"));
        ShortcutManager manager = app.getSystemService(ShortcutManager.class);
        assertEquals("Home", manager.getDynamicShortcuts().get(0).getShortLabel());
        assertEquals(2L, manager.getDynamicShortcuts().get(0).getIntent().getLongExtra("account_id", -1L));
        // the pin goes to the hub's intent service (ShortcutHelper.pinShortcut)
        Intent pin = shadowOf(app).getNextStartedService();
        assertEquals("com.garrobex.intent.action.CREATE_PINNED_SHORTCUT", pin.getAction());
        assertEquals(HubIntentService.class.getName(), pin.getComponent().getClassName());
        new PinShortcutHandler(app).handleIntent(pin);
        assertEquals("2", manager.getPinnedShortcuts().get(0).getId());
    }
}
