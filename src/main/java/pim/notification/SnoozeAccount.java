/*
 * Finds or creates a single account of the notification type with the snooze name, and caches its
 * row id for the process. getSnoozeAccountId first returns the cached id, then queries the account
 * provider. Only if no row is found does it run one batch that inserts the account and eight
 * notification settings linked to it. A failed lookup or a failed creation leaves the cache at -1,
 * so the next call tries again.
 */
package pim.notification;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;

import provider.AccountContract;
import app.batch.ProviderBatch;
import app.batch.ProviderOperation;

import app.device.LogConfig;
import app.log.Logger;

/**
 * Manages the snooze account
 *
 */
public final class SnoozeAccount {

    /** Cache of the snooze id */
    private static long cachedSnoozeId = -1;

    /**
     * Create a snooze account.
     *
     * @return _id of created account, or -1
     */
    private static long createSnoozeAccount(Context context) {
        // The account insert must be operation 0, because every settings insert takes its
        // account_key back-reference from result 0.
        ArrayList<ProviderOperation> operations = new ArrayList<>();

        //add the account
        operations.add(new ProviderOperation(ContentProviderOperation.newInsert(AccountContract.AccountColumns.CONTENT_URI)
                .withValue("name", "com.garrobex.notification.snooze")
                //notification account type
                .withValue("type", "com.garrobex.notification")
                .withValue("capabilities", 3221225472L)
                .build()));

        //add the notification settings
        operations.addAll(buildNotificationSettings());


        // Stays -1 unless the batch returns a Uri for the account insert that can be parsed.
        long acctId = -1L;

        try {
            // All operations go in one batch so that the settings rows receive the new account id.
            // An IOException from applying the batch is logged and -1 is returned.
            ContentProviderResult[] res = ProviderBatch.applyBatch(context.getContentResolver(), "com.garrobex.account.provider", operations);
            if (null != res && res.length > 0) {
                // res[0] is the result of the account insert, because that operation was added
                // first.
                Uri accountUri = (res[0] != null) ? res[0].uri : null;
                if (null != accountUri) {
                    //try to extract the account id from the given Uri
                    try {
                        // parseId takes the last path segment of the returned Uri as the new row
                        // id.
                        acctId = ContentUris.parseId(accountUri);
                    } catch (NumberFormatException nfe) {
                        Logger.error(LogConfig.logTag, nfe,"failed to create snooze account");
                    }
                }
            } else {
                Logger.warn(LogConfig.logTag,"failed to create snooze account insert failed to return a Uri");
            }
        } catch (IOException ioe) {
            Logger.error(LogConfig.logTag, ioe, "failed to create snooze account");
        }

        return acctId;
    }

    /**
     * Returns the snooze account ID for this device.
     *
     * @param context used to access the system wide content providers.
     * @return snooze account id, or -1
     */
    public static synchronized long getSnoozeAccountId(Context context) {
        // Any cached id other than -1 is returned at once, with no query.
        if (cachedSnoozeId != -1L) {
            return cachedSnoozeId;
        }

        // Look for the snooze account
        Cursor cursor = context.getContentResolver().query(AccountContract.AccountColumns.CONTENT_URI,
                new String[]{"_id"}, "type=? AND name=?",
                new String[]{"com.garrobex.notification", "com.garrobex.notification.snooze"}, null);

        // A null cursor skips the lookup and falls through to creation.
        if(cursor != null) {
            try {
                // Only the first matching row is used. If the _id column is absent, the id stays
                // -1.
                if (cursor.moveToNext()) {
                    int col = cursor.getColumnIndex("_id");
                    if (col != -1) {
                        SnoozeAccount.cachedSnoozeId = cursor.getLong(col);
                    }
                }
            }
            finally {
                cursor.close();
            }
        }

        // If the snooze account doesn't exist, then we need to create it.
        if (SnoozeAccount.cachedSnoozeId == -1L) {
            // The method is synchronized on the class, so concurrent callers cannot each create an
            // account.
            SnoozeAccount.cachedSnoozeId = createSnoozeAccount(context);
        }

        return SnoozeAccount.cachedSnoozeId;
    }

    /**
     * Builds the settings inserts. Each account_key back-reference takes the id from result 0 of
     * the same batch, so these operations are valid only when they follow the account insert.
     */
    private static ArrayList<ProviderOperation> buildNotificationSettings() {
        final ArrayList<ProviderOperation> operations = new ArrayList<>();

        //add 'add' operations for all the settings to the batch
        final Uri set = AccountContract.AccountSettingsUris.CONTENT_URI;

        final Boolean yes = Boolean.TRUE;
        operations.add(new ProviderOperation(ContentProviderOperation.newInsert(set)
                .withValue("pim_type", "Notifications")
                .withValue("name", "NotificationsEnabled")
                .withValue("value", yes)
                .withValueBackReference("account_key", 0)
                .build()));

        operations.add(new ProviderOperation(ContentProviderOperation.newInsert(set)
                .withValue("pim_type", "Notifications")
                .withValue("name", "LedEnabled")
                .withValue("value", yes)
                .withValueBackReference("account_key", 0)
                .build()));

        // Numeric settings are stored as boxed Integers, while the on/off flags are Booleans.
        operations.add(new ProviderOperation(ContentProviderOperation.newInsert(set)
                .withValue("pim_type", "Notifications")
                .withValue("name", "LedColour")
                .withValue("value", Integer.valueOf(-1))
                .withValueBackReference("account_key", 0)
                .build()));

        operations.add(new ProviderOperation(ContentProviderOperation.newInsert(set)
                .withValue("pim_type", "Notifications")
                .withValue("name", "VibrationEnabled")
                .withValue("value", yes)
                .withValueBackReference("account_key", 0)
                .build()));

        operations.add(new ProviderOperation(ContentProviderOperation.newInsert(set)
                .withValue("pim_type", "Notifications")
                .withValue("name", "VibrationCount")
                .withValue("value", Integer.valueOf(1))
                .withValueBackReference("account_key", 0)
                .build()));

        operations.add(new ProviderOperation(ContentProviderOperation.newInsert(set)
                .withValue("pim_type", "Notifications")
                .withValue("name", "SoundEnabled")
                .withValue("value", yes)
                .withValueBackReference("account_key", 0)
                .build()));

        // Stores the device's default notification sound Uri as a string, read at the time the
        // batch is built.
        operations.add(new ProviderOperation(ContentProviderOperation.newInsert(set)
                .withValue("pim_type", "Notifications")
                .withValue("name", "SoundUri")
                .withValue("value", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())
                .withValueBackReference("account_key", 0)
                .build()));

        // HeadsUp is stored as the integer 0, not as a Boolean.
        operations.add(new ProviderOperation(ContentProviderOperation.newInsert(set)
                .withValue("pim_type", "Notifications")
                .withValue("name", "HeadsUp")
                .withValue("value", Integer.valueOf(0))
                .withValueBackReference("account_key", 0)
                .build()));

        return operations;
    }
}
