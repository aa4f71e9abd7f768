/*
 * Registers one content URI with MenuRegistry for a fixed list of MIME types. The expired-snooze
 * notification type goes through the owner registration call, and every other type goes through
 * the plain one. HubMenuProvider.registerMenuProviders calls registerAll on a new background
 * thread.
 */
package com.garrobex.hub.provider;

import android.content.Context;
import android.net.Uri;

import app.menu2.MenuRegistry;

final class MenuProviderRegistrar {
    /**
     * Both registration helpers pass this single URI, so every listed type maps to the same
     * provider.
     */
    private static final Uri MENU_URI = Uri.parse("content://com.garrobex.hub.menu.provider");
    static void registerAll(final Context context) {

        // This is the only type registered as owner; HubMenuProvider.expiredItems checks for this
        // exact type.
        registerSnoozeMimeType(context, "vnd.bb.notification/vnd.bb.notification-expired-snooze");

        registerMimeType(context, "vnd.android.cursor.item/vnd.bb.email-message");
        registerMimeType(context, "vnd.android.cursor.item/vnd.bb.email-conversation");
        registerMimeType(context, "vnd.android.cursor.item/calls");
        registerMimeType(context, "vnd.android.cursor.dir/vnd.blackberry.callGroup");
        registerMimeType(context, "vnd.android-dir/mms-sms");
        registerMimeType(context, "vnd.android-dir/mms-sms-conversation");
        registerMimeType(context, "vnd.android.cursor.item/vnd.bb.meeting-message");
        registerMimeType(context, "vnd.android.cursor.item/vnd.bb.email-folder");
        registerMimeType(context, "vnd.android.cursor.item/vnd.bb.bbme-item");
    }

    private static void registerMimeType(Context context, final String mimeType) {
        MenuRegistry.registerMimeType(context,  mimeType, MENU_URI);
    }

    private static void registerSnoozeMimeType(Context context, final String mimeType) {
        MenuRegistry.registerMimeTypeAsOwner(context, mimeType, MENU_URI);
    }
}
