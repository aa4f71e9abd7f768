/*
 * Handles the create-pinned-shortcut intent by reading a ShortcutInfo from the "shortcut_info"
 * extra and asking the system ShortcutManager to pin it.
 */
package com.garrobex.hub.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import app.intents.IntentHandler;

/**
 * Retrieves the shortcut carried by the Intent and requests that it be pinned.
 */
public class PinShortcutHandler implements IntentHandler {

    PinShortcutHandler(Context context) {
        this.context = context;
    }

    private void createPinnedShortcut(Intent intent){
        ShortcutInfo shortcut =  intent.getParcelableExtra("shortcut_info");
        ShortcutManager mgr = context.getSystemService(ShortcutManager.class);
        // If the shortcut service is unavailable, the request is silently dropped.
        if ( mgr != null){
            // A null result intent means no callback is sent when the user accepts the pin.
            mgr.requestPinShortcut(shortcut, null);
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        createPinnedShortcut(intent);
    }

    private Context context;

}
