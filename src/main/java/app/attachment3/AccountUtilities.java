/*
 * Static helpers that read account rows and account settings through the content resolver, and
 * that send sync requests for the file authority. Each lookup runs one query and closes its cursor
 * in a finally block. getProfileValue adds a process-wide cache keyed by account ID, held in
 * profileCache. syncAllAccounts ties the pieces together: it reads every account row through
 * getMessagingAccounts, builds a platform Account from each row's name and type, and passes it to
 * requestSync. requestSync asks for a sync only when the authority is syncable and no sync is
 * running or pending.
 */
package app.attachment3;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.message.service.AccountValue;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import app.device.LogConfig;
import app.log.Logger;
import provider.AccountContract;
import provider.AccountUris;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountUtilities {

    /**
     * Single-column projection for settings lookups; getAccountSubType reads the column back by
     * this same name.
     */
    private static final String[] VALUE_PROJECTION = { "value" };
    /**
     * Maps an account ID to its ProfileValue. Only getProfileValue fills it, and only when a row
     * is found; entries are never removed. An account with no row is not cached, so it is queried
     * again on each call.
     */
    static ConcurrentHashMap<Long, ProfileValue> profileCache = new ConcurrentHashMap<Long, ProfileValue>();

    /**
     * Get the value of the "AccountSubType" account setting.
     *
     * @param context   The context of caller.
     * @param accountId The account ID of the account.
     * @return The value if hit the database else {@code null}.
     */
    public static String getAccountSubType(final Context context, final long accountId) {
        String ret = null;
        // Retrieve value from Account Settings table
        final Cursor valueCursor;
        // Matches settings rows whose account_key equals the ID and whose name is AccountSubType;
        // if several rows match, only the first row's value is returned.
        valueCursor = context.getContentResolver().query(
                AccountUris.withAccountAuthority(AccountContract.AccountSettingsUris.CONTENT_URI),
                VALUE_PROJECTION,
                "account_key" + " = ? AND "
                        + "name" + " = ? ",
                new String[]{String.valueOf(accountId), "AccountSubType"},
                null
        );
        // A null cursor and a query with no matching row both leave ret as null.
        if (valueCursor != null && !valueCursor.isClosed()) {
            try {
                if (valueCursor.moveToFirst()) {
                    ret = valueCursor.getString(valueCursor.getColumnIndex("value"));
                }
            } finally {
                valueCursor.close();
            }
        }

        return ret;
    }

    /**
     * Gets a list of all accounts.
     * @return a list of accounts
     */
    private static List<AccountValue> getMessagingAccounts(final Context context) {
        final Cursor data = context.getContentResolver().query(AccountContract.AccountColumns.CONTENT_URI,
                AccountContract.AccountColumns.DEFAULT_PROJECTION, null, null, null);

        // A null cursor gives an empty, unmodifiable list rather than null, so syncAllAccounts can
        // iterate it without a check.
        if (data == null) {
            return Collections.emptyList();
        }

        final ArrayList<AccountValue> accounts = new ArrayList<AccountValue>();
        try {
            // Each row is loaded into a fresh AccountValue, so the list holds one object per
            // account row, in cursor order.
            while (data.moveToNext()) {
                final AccountValue account = new AccountValue();
                account.loadFromCursor(data);

                accounts.add(account);
            }
        } finally {
            data.close();
        }

        return accounts;
    }

    public static ProfileValue getProfileValue(final Context context, final long accountId) {
        // A cache hit returns without touching the provider; a miss queries the account by _id and
        // caches the result.
        ProfileValue id = profileCache.get(accountId);

        if (id == null) {
            final ContentResolver contentResolver = context.getContentResolver();
            final Uri uri = AccountContract.AccountColumns.CONTENT_URI;
            final Uri accountUri = AccountUris.withAccountAuthority(uri);

            final Cursor cursor = contentResolver.query(accountUri, new String[]{"profile_id"}, "_id" + "=?", new String[]{String.valueOf(accountId)}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // The AccountValue is built from a cursor that carries only profile_id,
                        // and only its profile field is kept.
                        final AccountValue account = new AccountValue(cursor);

                        id = account.profile;
                        profileCache.put(accountId, id);
                    }
                } finally {
                    cursor.close();
                }
            } else {
                Logger.error(LogConfig.logTag, "%s - null database cursor", Logger.getCallerInfo());
            }
        }
        return id;
    }

    public static boolean isDelegateAccount(Context context,long accountId) {
        try {
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(AccountContract.AccountSettingsUris.CONTENT_URI,
                    new String[]{"_id"},
                    "pim_type=? AND account_key=?",
                    new String[]{"delegate", Long.toString(accountId)},
                    null, null);
            try {
                // True only when at least one settings row for the account has pim_type delegate;
                // no row or a null cursor gives false.
                return c != null && c.moveToFirst();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }catch(Exception e){
            // Any exception during the query is logged and reported as not a delegate.
            Logger.error("AccountUtilities", e, "Error finding if the account is a delegate account");
            return false;
        }
    }

    /**
     * Request a file sync for the given account.
     *
     * @param account The {@link android.accounts.Account} to sync.
     * @return True if a sync was dispatched, false otherwise.
     */
    public static boolean requestSync(final Account account) {
        // Passes respectIntervals as true, so a sync that is already running also blocks the
        // request.
        return requestAccountSync(account, true);
    }

    /**
     * Request a file sync for the given account.
     *
     * @param account          The {@link android.accounts.Account} to sync.
     * @param respectIntervals If true, no sync is requested while one is active
     * @return True if a sync was dispatched, false otherwise.
     */
    public static boolean requestAccountSync(final Account account, boolean respectIntervals) {
        final Bundle extras = new Bundle();
        // The manual and expedited extras ask the sync framework to run the sync now instead of
        // waiting for its normal schedule.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

        final String authority = provider.FileContract.AUTHORITY;

        // getIsSyncable returns a positive value when the account is syncable, 0 when it is not
        // and a negative value when unknown; only a positive value passes the check below.
        int isSyncable = ContentResolver.getIsSyncable(account, authority);

        //block syncing if application is currently syncing.
        boolean isActive = respectIntervals && ContentResolver.isSyncActive(account, authority);
        // Unlike the active check, a pending sync blocks the request whatever respectIntervals
        // says.
        boolean isSyncPending = ContentResolver.isSyncPending(account, authority);

        // Example: syncable 1, a sync active but respectIntervals false, nothing pending gives
        // true and a request. Syncable 0 gives false whatever else holds.
        boolean syncNeeded = isSyncable > 0 && !isActive && !isSyncPending;
        if (syncNeeded) {
            Logger.debug(Logger.TAG, "Request sync for account %s", account.name);
            ContentResolver.requestSync(account, authority, extras);

        }
        // The return value tells callers whether a request was actually sent.
        return syncNeeded;
    }

    public static boolean requestSyncIfNeeded(
            final Context context, final Cursor cursor, final Account account, boolean respectIntervals, boolean expedited) {
        // The profile comes from the caller's cursor, and its serial number directs every
        // ProfileManager sync call below to that profile.
        final ProfileValue profileValue = ProfileManager.getProfileFromCursor(context, cursor);
        final Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean("__ui_refresh__", true);
        if (expedited) {
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        }
        final String authority = provider.FileContract.AUTHORITY;
        int syncable = ProfileManager.getSyncable(context, profileValue.serialNumber, account, authority);

        //block syncing if application is currently syncing.
        boolean isActive = respectIntervals && ProfileManager.isSyncActive(context, profileValue.serialNumber, account, authority);
        boolean isSyncPending = ProfileManager.isSyncPending(context, profileValue.serialNumber, account, authority);

        // && binds tighter than ||, so an expedited request skips the active and pending checks
        // but still needs syncable > 0. Example: expedited false with a sync pending gives false;
        // expedited true with a sync pending gives true.
        boolean syncNeeded =  syncable > 0 && (expedited || !isActive && !isSyncPending);
        if (syncNeeded) {
            Logger.debug(Logger.TAG, "Request sync for account %s", account.name);
            ProfileManager.requestSync(context, profileValue.serialNumber, account, authority, extras);
        }
        return syncNeeded;
    }

    /**
     * Requests a sync of every account.
     */
    public static void syncAllAccounts(Context context) {
        try {
            final List<AccountValue> accounts = getMessagingAccounts(context);
            // An empty list is only logged; the loop below then does nothing.
            if (accounts.size() == 0) {
                Logger.info(Logger.TAG, "syncAllAccounts - no accounts found");
            }

            for (final AccountValue account : accounts) {
                Logger.verbose(Logger.TAG, "Try to sync account %s", account.name);
                // Each account goes through requestSync on its own, so busy or unsyncable accounts
                // are skipped one by one; the boolean result is ignored.
                requestSync(new Account(account.name, account.type));
            }
        } catch (Exception e) {
            // An exception stops the remaining accounts and is logged rather than thrown.
            Logger.error(Logger.TAG, e, "Unable to start a sync of messaging accounts due to exception: " + e.getMessage());
        }
    }
}
