/*
 * Both accessors call initStore first, so the context of the first call creates the single static
 * store that every later call shares. The flag reads as false when it was never written.
 */
package com.garrobex.hub.settings;

import android.content.Context;

import com.google.common.base.Preconditions;

import app.prefs.PreferenceStore;

/**
 * Reads and writes the hub's sent e-mails filing flag in the shared preference store.
 */
final class SentEmailsPrefs {
    private static PreferenceStore store;

    private static void initStore(Context context) {
        // Runs on every call, so a null context fails even after the store exists.
        Preconditions.checkNotNull(context);
        if (store == null) {
            store = createStore(context);
        }
    }

    /**
     * Package-visible and uncached, so each call builds a new store; only initStore keeps one.
     */
    static PreferenceStore createStore(Context context) {
        return new PreferenceStore(context.getContentResolver(), "preferences.hub", "general", true);
    }

    static boolean getSentEmailsFlag(Context context){
        initStore(context);
        return store.getBoolean("file-sent-emails", false);
    }

    static void setSentEmailsFlag(Context context, boolean value) {
        initStore(context);
        store.edit().putBoolean("file-sent-emails", value).apply();
    }
}
