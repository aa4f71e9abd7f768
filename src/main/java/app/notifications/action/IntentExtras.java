/*
 * Reads and checks the extras that notification action intents carry. getAccountIds collects
 * target account ids. Each has method tests one extra for presence; when it is missing, the method
 * logs an error under the NOTIF tag and returns false. The action classes chain these checks with
 * && in their isValid methods, so only the first missing extra is logged.
 */
package app.notifications.action;

import android.content.Intent;

import app.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class IntentExtras {

    static List<Long> getAccountIds(Intent intent) {
        List<Long> accountIds = null;

        // The single id wins: an intent carrying both extras yields a one-element list built from
        // ACCOUNT_ID, and the list extra is ignored.
        if (intent.hasExtra("com.garrobex.intent.extra.ACCOUNT_ID")) {
            long accountId = intent.getLongExtra("com.garrobex.intent.extra.ACCOUNT_ID", 0);
            // The singleton list cannot be modified, unlike the ArrayList taken from the
            // ACCOUNT_IDS extra.
            accountIds = Collections.singletonList(accountId);
        } else if (intent.hasExtra("com.garrobex.intent.extra.ACCOUNT_IDS")) {
            // The cast is unchecked, so a list holding other element types only fails later, when
            // an element is read as a Long.
            @SuppressWarnings("unchecked")
            ArrayList<Long> ids = (ArrayList<Long>) intent
                    .getSerializableExtra("com.garrobex.intent.extra.ACCOUNT_IDS");

            if (ids != null) {
                accountIds = ids;
            } else {
                Logger.error("NOTIF", "Null account Id");
            }
        } else {
            Logger.error("NOTIF", "Missing account Id");
        }
        // Null when neither extra is present or the list extra is null; callers must handle that
        // case.
        return accountIds;
    }

    static boolean hasAccountId(Intent intent) {
        // Presence only: an extra stored with a null value or an unexpected type still passes.
        if (!intent.hasExtra("com.garrobex.intent.extra.ACCOUNT_ID")) {
            Logger.error("NOTIF", "Missing account Id");
            return false;
        }
        return true;
    }

    static boolean hasBodyText(Intent intent) {
        if (!intent.hasExtra("com.garrobex.intent.extra.BODY_TEXT")) {
            Logger.error("NOTIF", "Missing tertiaty text");
            return false;
        }
        return true;
    }

    static boolean hasEntityAccountId(Intent intent) {
        if (!intent.hasExtra("blackberry.intent.extra.ENTITY_ACCOUNT_ID")) {
            Logger.error("NOTIF", "Missing entity account Id");
            return false;
        }
        return true;
    }

    static boolean hasFromText(Intent intent) {
        if (!intent.hasExtra("com.garrobex.intent.extra.FROM_STRING")) {
            Logger.error("NOTIF", "Missing primary text");
            return false;
        }
        return true;
    }

    static boolean hasMessageUri(Intent intent) {
        if (!intent.hasExtra("com.garrobex.intent.extra.MESSAGE_URI")) {
            Logger.error("NOTIF", "Missing message Uri");
            return false;
        }
        return true;
    }

    static boolean hasMimeType(Intent intent) {
        if (!intent.hasExtra("com.garrobex.intent.extra.MSG_MIME_TYPE")) {
            Logger.error("NOTIF", "Missing entity mime type");
            return false;
        }
        return true;
    }

    static boolean hasNotificationId(Intent intent) {
        if (!intent.hasExtra("com.garrobex.intent.extra.NOTIFICATION_ID")) {
            Logger.error("NOTIF", "Missing notification id");
            return false;
        }
        return true;
    }

    static boolean hasServerTime(Intent intent) {
        if (!intent.hasExtra("com.garrobex.intent.extra.MSG_SERVER_TIME")) {
            Logger.error("NOTIF", "Missing message server time");
            return false;
        }
        return true;
    }

    static boolean hasSubjectText(Intent intent) {
        if (!intent.hasExtra("com.garrobex.intent.extra.SUBJECT_TEXT")) {
            Logger.error("NOTIF", "Missing secondary text");
            return false;
        }
        return true;
    }

}
