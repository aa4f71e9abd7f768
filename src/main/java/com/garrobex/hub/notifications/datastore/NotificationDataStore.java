/*
 * Wraps one SQLite database that holds notifications, per-account suspend flags, a key/value store
 * and per-notification menu lists, and gives callers upsert, delete, count and query operations
 * over them. NotificationDatabaseHelper creates the schema and supplies most column lists. open()
 * must run before any other call, because the methods that read or write the database, other than
 * countNotifications and dumpDatabase, use the database field without a null check. close() clears
 * that field, so a later open() reopens. Writes follow a check-then-write pattern through
 * hasMatchingRows, and public query methods hand an open Cursor to the caller, who must close it.
 * Suspend flags shape the notification counts and getSuspendedAccountIds, and
 * getSuspendedAccountIds also depends on whether the hub process is active.
 */
package com.garrobex.hub.notifications.datastore;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;
import android.text.TextUtils;

import app.log.Logger;

import com.garrobex.hub.notifications.NotificationChannelHelper;
import com.garrobex.hub.notifications.NotificationService;
import com.garrobex.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Handles all of the low-level details of reading and writing to the notification
 * database.
 */
@SuppressWarnings("unused,WeakerAccess")
public class NotificationDataStore {

    public static final String LOG_TAG = "NOTIF-DataStore";
    public static final String NEXT_ID_KEY = "NEXT_ID";
    /**
     * Narrower column list, used only by dumpDatabase. It leaves out message_state, sender_uri,
     * sender, sender_email, subject and body, which NotificationDatabaseHelper.notificationColumns
     * includes, so dumps do not show message content.
     */
    private static final String[] notificationColumns = {"_id",
            "notification_id", "notification_tag",
            "repost_flag", "level1_flag",
            "headsup_flag", "summary_flag",
            "group_key", "account_id",
            "message_uri", "mime_type",
            "server_time", "received_time",
            "post_time", "notification_mime_type",
            "entity_account_id", "is_hub_owned"
    };
    private NotificationDatabaseHelper dbHelper;
    /**
     * Null until open() runs and again after close(); open() and close() use it to tell whether a
     * connection is held.
     */
    private SQLiteDatabase database = null;

    public NotificationDataStore(final Context context) {
        dbHelper = new NotificationDatabaseHelper(context);
    }

    /**
     * Runs a query that projects only the given column and reports whether any row came back; a
     * null cursor counts as no match. Backs the existence checks in setAccountSuspended,
     * saveNotification, saveNextId and saveMenuList.
     */
    private boolean hasMatchingRows(String column, String tableName, String selection,
            String[] selectionArgs) {
        boolean hasMatch = false;
        String[] projection = new String[]{column};
        Cursor result = database.query(tableName, projection, selection, selectionArgs, null, null,
                null);
        if (result != null) {
            try {
                int rows = result.getCount();
                hasMatch = (rows > 0);
            } finally {
                result.close();
            }
        }
        return hasMatch;
    }

    /**
     * Existence check on the _id column, for the tables whose rows carry one (accounts,
     * notifications, key_value).
     */
    private boolean hasRowWithId(String tableName, String selection, String[] selectionArgs) {
        return hasMatchingRows("_id", tableName, selection, selectionArgs);
    }

    /**
     * Removes every menu_list row stored under the account, whichever notification it belongs to.
     * This relies on saveMenuList having written account_id on each row.
     */
    private void deleteMenuListsForAccount(long accountId) {
        String[] whereArgs = new String[]{String.valueOf(accountId)};
        String whereClause = "account_id = ?";

        int numDeleted = database.delete("menu_list", whereClause, whereArgs);
        if (numDeleted < 0) {
            Logger.error(LOG_TAG, "Failed to delete menu lists for accountId %d",
                    accountId);
        } else {
            Logger.debug(LOG_TAG, "Deleted menu lists for accountId %d",
                    accountId);
        }
    }

    /**
     * Updates every notifications row with this notification_id; only saveNotification calls it,
     * after it has found such a row.
     */
    private void updateNotification(ContentValues values, final int notificationId) {
        String whereClause = "notification_id = ?";
        String[] whereArgs = new String[]{String.valueOf(notificationId)};
        int numRecords = database
                .update("notifications", values, whereClause,
                        whereArgs);
        if (numRecords < 0) {
            Logger.info(LOG_TAG,
                    "Failed to update notification with notification id = %d",
                    notificationId);
        } else {
            Logger.debug(LOG_TAG,
                    "Update notification with notification id = %d",
                    notificationId);
        }
    }

    /**
     * Counts one account's notification rows by fetching their _id values and reading the cursor
     * size. summary_flag is always bound to 0, so summary rows are never counted; includeSummaries
     * only decides whether rows with level1_flag = 1 are counted. Example: includeSummaries false
     * and skipSuspendedAccounts true give account_id = ? AND summary_flag = ? AND level1_flag != 1
     * with args {id, 0}.
     */
    private int countNotifications(final long accountId, final boolean includeSummaries,
            final boolean skipSuspendedAccounts) {

        String where = "account_id = ? AND summary_flag = ?";

        if (skipSuspendedAccounts) {
            if (!includeSummaries) {
                where = where + " AND level1_flag != 1";
            }
        } else {
            // With skipSuspendedAccounts false, rows are left out when either account_id or
            // entity_account_id belongs to a suspended account. A row whose entity_account_id is
            // NULL is judged on account_id alone.
            StringBuilder builder = new StringBuilder();
            if (!includeSummaries) {
                where = where + " AND level1_flag != 1";
            }
            // The suspended-account test is wrapped in its own parentheses, so its inner OR stays
            // inside it and does not mix with the earlier AND terms.
            builder.append(where + " AND (");

            builder.append("(" +
                    "account_id " +
                    "NOT IN (" +
                    "SELECT account_id " +
                    "FROM accounts " +
                    "WHERE suspend_flag = 1" +
                    ")" +
                    ") AND (" +
                    "entity_account_id IS NULL OR " +
                    "entity_account_id " +
                    "NOT IN (" +
                    "SELECT account_id " +
                    "FROM accounts " +
                    "WHERE suspend_flag = 1" +
                    ")" +
                    ")");
            builder.append(")");
            where = builder.toString();
        }

        // These two args bind to account_id and summary_flag in that order. The appended
        // subqueries have no placeholders, so the same two args fit every branch.
        String[] whereArgs = new String[]{String.valueOf(accountId), String.valueOf(0)};

        // A closed store gives a count of 0 here instead of failing.
        if (database == null) {
            Logger.warn(LOG_TAG, "database is unavailable");
            return 0;
        }

        Cursor result = database
                .query("notifications", new String[]{"_id"},
                        where, whereArgs, null, null, null);
        if (result != null) {
            try {
                return result.getCount();
            } finally {
                result.close();
            }
        } else {
            Logger.error(LOG_TAG,
                    "Failed to retrieve notifications for account id %d",
                    accountId);
            return 0;
        }
    }

    /**
     * Builds the WHERE clause for deleteNotificationsForAccount. It matches rows owned directly or
     * through entity_account_id, so callers bind the account id twice, and includeSummaries true
     * narrows it to level1_flag = 0 rows. Excluded ids are written as literal integers, not
     * placeholders: {5, 9} becomes notification_id NOT IN (5,9), which is passed with the base
     * clause to NotificationChannelHelper.appendAndClause. A null or empty set adds nothing.
     */
    private String buildNotificationSelection(final boolean includeSummaries,
            final Set<Integer> excludeIds) {
        StringBuilder selection = new StringBuilder(includeSummaries
                ? "(account_id = ? OR entity_account_id = ?) AND level1_flag = 0"
                : "(account_id = ? OR entity_account_id = ?)");
        if (excludeIds != null && !excludeIds.isEmpty()) {
            final Iterator<Integer> it = excludeIds.iterator();
            StringBuilder excludeBuilder = new StringBuilder(
                    "notification_id NOT IN ");

            excludeBuilder.append("(");
            // The first id is written before the loop so that commas fall only between ids; the
            // isEmpty check above guarantees next() has an element.
            excludeBuilder.append(it.next());
            while (it.hasNext()) {
                excludeBuilder.append(",");
                excludeBuilder.append(it.next());
            }
            excludeBuilder.append(")");

            selection = NotificationChannelHelper.appendAndClause(selection,
                    excludeBuilder.toString());
        }
        return selection.toString();
    }

    /**
     * Shared query behind the account cursors: it uses the helper's full column list and puts the
     * newest server_time first. A limit of 0 or less becomes a null LIMIT, meaning no limit, while
     * 20 becomes LIMIT 20. The cursor is returned open for the caller to close; a null cursor is
     * logged and returned as it is.
     */
    private Cursor queryNotifications(final long accountId, final String selection,
            final String[] args, final long limit) {
        String limitStr = limit > 0 ? String.valueOf(limit) : null;
        Cursor result = database
                .query("notifications", NotificationDatabaseHelper.notificationColumns, selection,
                        args, null, null, "server_time DESC", limitStr);
        if (result != null) {
            int rowCount = result.getCount();
            if (rowCount > 0) {
                Logger.info(LOG_TAG, "Retrieved %d notification(s) for account id %d", rowCount,
                        accountId);
            }
        } else {
            Logger.error(LOG_TAG,
                    "Failed to retrieve notifications for account id %d, null cursor",
                    accountId);
        }
        return result;
    }

    /**
     * Inserts the values exactly as given, so the stored notification_id comes only from the
     * caller's values. A failure is only logged.
     */
    private void insertNotification(ContentValues values) {
        long insertedId = database.insert("notifications", null, values);
        if (insertedId < 0) {
            Logger.error(LOG_TAG,
                    "Failed to insert notification");
        } else {
            Logger.debug(LOG_TAG, "Added notification with insertId %d", insertedId);
        }
    }

    /**
     * Empties menu_list for all accounts and leaves notifications untouched.
     */
    public void deleteAllMenuLists() {
        int numDeleted = database.delete("menu_list", null, null);
        Logger.debug(LOG_TAG, "removeAllMenuLists deleted %d entries", numDeleted);
    }

    /**
     * Deletes all of the account's notifications with no exclusions. With deleteAll false, level1
     * rows are not filtered out and every menu list under the account id is dropped.
     */
    public List<Integer> deleteAccountNotifications(long accountId) {
        return deleteNotificationsForAccount(accountId, false, null);
    }

    /**
     * Deletes the notifications for a specific account
     *
     * @param accountId       The account id to delete the notifications for
     * @param deleteAll       False to delete all notifications; true to skip level1 notifications.
     * @param excludeNotifIds A set of notification ids that shouldn't be deleted
     * @return The list of deleted notification ids, or null if an error occurred
     */
    public List<Integer> deleteNotificationsForAccount(final long accountId, final boolean deleteAll,
            final Set<Integer> excludeNotifIds) {
        // Build the selection string
        List<Integer> deletedNotifIds = new ArrayList<>();

        // deleteAll is passed as includeSummaries, so true adds the level1_flag = 0 restriction to
        // both the query and the delete that follow.
        String selection = buildNotificationSelection(deleteAll, excludeNotifIds);
        String id = String.valueOf(accountId);
        // Two copies, because the selection tests both account_id and entity_account_id.
        String[] selectionArgs = new String[]{id, id};
        String[] notifIdProjection = new String[]{"notification_id"};

        // Get the list of notification ids before they're removed
        Cursor notifIdCursor = database
                .query("notifications", notifIdProjection, selection,
                        selectionArgs, null, null, null);
        // A null cursor leaves the id list empty, but the delete below still runs.
        if (notifIdCursor != null) {
            try {
                int notifIdColumn = notifIdCursor
                        .getColumnIndex("notification_id");
                // Starting from the position before the first row, moveToNext visits each row
                // once.
                while (notifIdCursor.moveToNext()) {
                    deletedNotifIds.add(notifIdCursor.getInt(notifIdColumn));
                }
            } finally {
                notifIdCursor.close();
            }
        }

        // Delete the notifications
        int numDeleted = database
                .delete("notifications", selection, selectionArgs);

        // Removes every menu list stored under this account_id when nothing is kept; otherwise
        // only the menu lists of the deleted notifications are removed.
        if (deleteAll || (excludeNotifIds != null && !excludeNotifIds.isEmpty())) {
            // Some of the account's notifications survive in this branch (level1 rows when
            // deleteAll is true, or excluded ids), so their menu lists must stay.
            for (Integer deletedId : deletedNotifIds) {
                deleteMenuList(deletedId);
            }
        } else {
            deleteMenuListsForAccount(accountId);
        }

        // On success the list holds the ids read before the delete, and it may be empty.
        if (numDeleted < 0) {
            Logger.error(LOG_TAG, "Failed to delete all notifications from account %d",
                    accountId);
            return null;
        } else {
            Logger.info(LOG_TAG, "Deleted all notifications from account %d",
                    accountId);
            return deletedNotifIds;
        }
    }

    /**
     * Deletes at most one row, since notification_id is the primary key of menu_list.
     */
    public void deleteMenuList(final int notificationId) {
        final String whereClause = "notification_id = ?";
        String[] whereArgs = new String[]{String.valueOf(notificationId)};
        int result = database.delete("menu_list", whereClause, whereArgs);
        if (result < 0) {
            Logger.error(LOG_TAG,
                    "Failed to delete menu list for notificationId %d",
                    notificationId);
        } else {
            Logger.debug(LOG_TAG,
                    "Deleted menu list for notificationId %d",
                    notificationId);
        }
    }

    /**
     * Removes the notifications rows with this id and then its menu list; the menu list is deleted
     * even when the first delete matched nothing.
     */
    public void deleteNotification(final int notificationId) {
        String whereClause = "notification_id = ?";
        String[] whereArgs = new String[]{String.valueOf(notificationId)};
        int result = database
                .delete("notifications", whereClause, whereArgs);
        if (result < 0) {
            Logger.error(LOG_TAG, "Failed to delete notification with id %d",
                    notificationId);
        } else {
            Logger.debug(LOG_TAG, "Deleted notification with id %d",
                    notificationId);
        }

        deleteMenuList(notificationId);
    }

    /**
     * Upserts the account's suspend flag. ContentValues stores the boolean as integer 1 or 0,
     * which is the value getAccountSuspendStates and the suspend_flag = 1 subqueries test for.
     */
    public void setAccountSuspended(final long accountId, final boolean suspended) {
        String whereClause = "account_id = ?";
        String[] whereArgs = new String[]{String.valueOf(accountId)};
        ContentValues values = new ContentValues();
        // The schema puts no unique constraint on account_id, so this existence check is what
        // keeps one row per account.
        if (hasRowWithId("accounts", whereClause, whereArgs)) {
            values.put("suspend_flag", suspended);
            database.update("accounts", values, whereClause, whereArgs);
            Logger.info(LOG_TAG,
                    "Updated suspended = %s for account = %d", suspended, accountId);
        } else {
            values.put("account_id", accountId);
            values.put("suspend_flag", suspended);
            database.insert("accounts", null, values);
            Logger.info(LOG_TAG, "Added suspended = %s for key = %d", suspended, accountId);
        }
    }

    /**
     * Upserts a notification keyed by notification_id: it updates when any row has that id and
     * inserts otherwise. On insert the values must already carry notification_id, because
     * insertNotification adds nothing.
     */
    public void saveNotification(final ContentValues values, final int notificationId) {
        String whereClause = "notification_id = ?";
        String[] whereArgs = new String[]{String.valueOf(notificationId)};
        boolean matched = hasRowWithId("notifications", whereClause, whereArgs);
        if (matched) {
            updateNotification(values, notificationId);
        } else {
            insertNotification(values);
        }
    }

    /**
     * Marks all notifications as unposted
     */
    public void markAllUnposted() {
        Logger.info(LOG_TAG, "Marking all notifications as unposted");
        ContentValues values = new ContentValues();
        // Resets post_time to 0 on every row, since there is no WHERE clause.
        // getUnpostedHubNotifications selects post_time = 0, while getUnpostedNotifications and
        // getUnpostedForAccount select post_time != 0.
        values.put("post_time", 0);
        database.update("notifications", values, null, null);
    }

    /**
     * Keeps nextId in the key_value row under NEXT_ID_KEY, updating it when present and inserting
     * it otherwise; getNextId reads it back.
     */
    public void saveNextId(final String nextId) {
        String whereClause = "key = ?";
        String[] whereArgs = new String[]{NEXT_ID_KEY};
        ContentValues values = new ContentValues();
        boolean matched = hasRowWithId("key_value", whereClause, whereArgs);
        if (matched) {
            values.put("value", nextId);
            database.update("key_value", values, whereClause, whereArgs);
            Logger.verbose(LOG_TAG, "Updated value = %s for key = %s", nextId,
                    NEXT_ID_KEY);
        } else {
            values.put("key", NEXT_ID_KEY);
            values.put("value", nextId);
            database.insert("key_value", null, values);
            Logger.verbose(LOG_TAG, "Added value = %s for key = %s", nextId, NEXT_ID_KEY);
        }
    }

    /**
     * Upserts a menu list row keyed by notification_id, writing only the column chosen by
     * undoable, plus account_id. An update leaves the other column as it was, so saving the
     * undoable list and then the normal one leaves both columns filled in the same row.
     */
    public void saveMenuList(
            final int notificationId,
            final long accountId,
            final String menuListJson,
            final boolean undoable) {
        String whereClause = "notification_id = ?";
        String[] whereArgs = new String[]{String.valueOf(notificationId)};
        ContentValues values = new ContentValues();
        values.put(getMenuListColumn(undoable), menuListJson);
        values.put("account_id", accountId);

        boolean entryExists = hasMatchingRows("notification_id",
                "menu_list", whereClause, whereArgs);


        if (entryExists) {
            int result = database.update(
                    "menu_list",
                    values,
                    whereClause,
                    whereArgs);
            if (result < 0) {
                Logger.info(LOG_TAG,
                        "Failed to update menu list for notificationId:%d, undoable:%b",
                        notificationId,
                        undoable);
            } else {
                Logger.debug(LOG_TAG,
                        "Updated menu list for notificationId:%d, undoable:%b",
                        notificationId,
                        undoable);
            }
        } else {
            // notification_id is added only for the insert; on update it is already the key in the
            // WHERE clause.
            values.put("notification_id", notificationId);
            long result = database.insert("menu_list", null, values);
            if (result < 0) {
                Logger.error(LOG_TAG,
                        "Failed to write menu list for notificationId:%d, undoable:%b",
                        notificationId,
                        undoable);
            } else {
                Logger.debug(LOG_TAG,
                        "Wrote menu list for notificationId:%d, undoable:%b",
                        notificationId,
                        undoable);
            }
        }
    }


    /**
     * Deletes rows with is_hub_owned = 0. Rows whose is_hub_owned is NULL do not match an equality
     * test in SQL, so they stay.
     */
    public void deleteNonEmailNotifications() {
        String selection = "is_hub_owned = ?";
        String[] whereArgs = new String[]{String.valueOf(0)};
        if (database.delete("notifications", selection, whereArgs) < 0) {
            Logger.error(LOG_TAG, "Failed to delete non email records");
        } else {
            Logger.debug(LOG_TAG, "Cleared all non email data");
        }
    }

    /**
     * Picks which of the two menu_list text columns saveMenuList writes and getMenuList reads.
     */
    private String getMenuListColumn(boolean undoable) {
        return undoable ? "menu_list_undoable" : "menu_list";
    }

    /**
     * Calling it again keeps the existing handle.
     */
    public void open() {
        if (database == null) {
            database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * Closes through the helper, which owns the connection, then clears the field so that open()
     * reopens.
     */
    public void close() {
        if (database != null) {
            dbHelper.close();
            database = null;
        }
    }

    /**
     * Returns the stored JSON for the chosen variant. It returns null when there is no row, when
     * the cursor is null, when reading throws, or when only the other variant was ever saved. Only
     * the first row is read, and the primary key on notification_id allows at most one.
     */
    public String getMenuList(int notificationId, boolean undoable) {
        String menuListJson = null;
        String whereClause = "notification_id = ?";
        String[] whereArgs = new String[]{String.valueOf(notificationId)};
        String[] columns = new String[]{getMenuListColumn(undoable)};

        final Cursor result = database.query("menu_list", columns, whereClause,
                whereArgs, null, null, null);

        if (result != null) {
            try {
                if (result.getCount() <= 0) {
                    Logger.info(
                            LOG_TAG,
                            "No menu list for notificationId:%d, undoable:%b",
                            notificationId,
                            undoable);
                } else if (result.moveToFirst()) {
                    menuListJson = result.getString(0);
                    Logger.verbose(
                            LOG_TAG,
                            "Read menu list for notificationId:%d, undoable:%b",
                            notificationId,
                            undoable);
                } else {
                    Logger.error(
                            LOG_TAG,
                            "Failed to navigate menu list cursor for notificationId:%d, " +
                                    "undoable:%b",
                            notificationId,
                            undoable);
                }
            } catch (Exception e) {
                Logger.error(
                        LOG_TAG,
                        e,
                        "Exception to retrieve menu list for notificationId:%d, undoable:%b",
                        notificationId,
                        undoable);
            } finally {
                result.close();
            }
        } else {
            Logger.error(
                    LOG_TAG,
                    "Failed to retrieve cursor for notificationId:%d, undoable:%b",
                    notificationId,
                    undoable);
        }
        return menuListJson;
    }

    /**
     * Counts the rows with is_hub_owned = 0, the same rows that deleteNonEmailNotifications
     * removes; a null cursor gives 0.
     */
    public long countThirdPartyNotifications() {
        long count = 0;
        String where = "is_hub_owned = ?";
        String[] whereArgs = new String[]{String.valueOf(0)};
        Cursor result = database
                .query("notifications", new String[]{"_id"}, where,
                        whereArgs, null, null, null);
        if (result != null) {
            try {
                count = result.getCount();
            } finally {
                result.close();
            }
        }
        Logger.info(LOG_TAG, "Count of 3rd party messages tracked = %d", count);
        return count;
    }

    /**
     * Logs the key_value, accounts and notifications tables as text; menu_list is not included. It
     * does nothing while the database is closed, and a failure on one table is logged before the
     * loop moves on.
     */
    public void dumpDatabase() {
        if (database != null) {
            String[] tables = new String[]{"key_value",
                    "accounts", "notifications"};
            for (String table : tables) {
                Cursor result = null;
                try {
                    if (TextUtils.equals(table, "notifications")) {
                        result = database.query(table, NotificationDataStore.notificationColumns,
                                null, null, null, null, null, null);
                    } else {
                        result = database
                                .query(table, null, null, null, null, null, null, null);
                    }
                    String dbDump = DatabaseUtils.dumpCursorToString(result);
                    Logger.info(LOG_TAG, "Dump of database table %s:\n%s", table, dbDump);
                } catch (Exception e) {
                    Logger.error(LOG_TAG, e, "Failed to dump database %s", table);
                } finally {
                    if (result != null && !result.isClosed()) {
                        result.close();
                    }
                }
            }
        }
    }

    /**
     * Retrieves the suspend states for all known accounts.
     *
     * @return Map of account ids to suspend states
     */
    @SuppressLint("UseSparseArrays")
    public HashMap<Long, Boolean> getAccountSuspendStates() {
        HashMap<Long, Boolean> results = new HashMap<>();

        Cursor cursor = database
                .query("accounts", NotificationDatabaseHelper.accountColumns,
                        null, null, null, null, null);

        try {
            while (cursor.moveToNext()) {
                // Column indexes are looked up by name on every row; getColumnIndexOrThrow throws
                // if the column is missing.
                int accountIdColumn = cursor.getColumnIndexOrThrow("account_id");
                int suspendedColumn = cursor.getColumnIndexOrThrow("suspend_flag");

                long accountId = cursor.getLong(accountIdColumn);
                // Only a stored 1 counts as suspended; any other value maps to false.
                boolean isSuspended = cursor.getInt(suspendedColumn) == 1;

                results.put(accountId, isSuspended);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Returns all of the account's rows, whether owned directly or through entity_account_id,
     * newest first and with no limit.
     */
    public Cursor getNotificationsForAccount(final long accountId) {
        String id = String.valueOf(accountId);
        String selection = "(account_id = ? OR entity_account_id = ?)";
        final String[] selectionArgs = new String[]{id, id};
        return queryNotifications(accountId, selection, selectionArgs, -1);
    }

    /**
     * The summaries argument is passed as skipSuspendedAccounts, with includeSummaries fixed at
     * false. summaries true counts without the suspended-account filter, false applies it, and
     * level1 rows are never counted.
     */
    public int countNotificationsForAccount(final long accountId, final boolean summaries) {
        return countNotifications(accountId, false, summaries);
    }

    /**
     * Returns an open cursor over every row with this notification_id, which the caller must
     * close.
     */
    public Cursor getNotificationById(final int notificationId) {
        String selection = "notification_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(notificationId)};
        return database.query("notifications", NotificationDatabaseHelper.notificationColumns,
                selection,
                selectionArgs, null, null, null);
    }

    public Cursor getNotificationByUri(final String messageUri) {
        String selection = "message_uri = ?";
        // A null messageUri becomes the text "null" through String.valueOf, so the query runs and
        // matches only a stored URI with that exact text.
        String[] selectionArgs = new String[]{String.valueOf(messageUri)};
        return database.query("notifications", NotificationDatabaseHelper.notificationColumns,
                selection, selectionArgs, null, null, null);
    }

    /**
     * Passes includeSummaries true and skipSuspendedAccounts true, so it counts the account's rows
     * with summary_flag 0, level1 rows included, without the suspended filter.
     */
    public int countSummaryNotifications(final long accountId) {
        return countNotifications(accountId, true, true);
    }

    /**
     * Matches account_id only, not entity_account_id, and always leaves out level1 rows.
     * includeSummaries true drops the summary_flag test so that summary rows come back; false
     * binds summary_flag to 0.
     */
    public Cursor queryAccountNotifications(final long accountId, final boolean includeSummaries,
            final long limit) {
        String selection;
        String[] selectionArgs;
        String id = String.valueOf(accountId);
        if (includeSummaries) {
            selection =
                    "account_id = ? AND level1_flag != 1";
            selectionArgs = new String[]{id};
        } else {
            selection =
                    "account_id = ? AND summary_flag = ? AND level1_flag != 1";
            selectionArgs = new String[]{id, String.valueOf(0)};
        }
        return queryNotifications(accountId, selection, selectionArgs, limit);
    }

    /**
     * Returns at most one row: the one with the oldest server_time among non-summary, non-level1
     * rows whose post_time is nonzero.
     */
    public Cursor getUnpostedNotifications() {
        String selection =
                "summary_flag = ? AND level1_flag = ? AND post_time != ?";
        String[] selectionArgs =
                new String[]{String.valueOf(0), String.valueOf(0), String.valueOf(0)};
        return database
                .query("notifications", NotificationDatabaseHelper.notificationColumns, selection,
                        selectionArgs, null, null, "server_time ASC",
                        String.valueOf(1));
    }

    /**
     * Returns every summary row (summary_flag 1) stored directly under the account;
     * entity_account_id is not checked.
     */
    public Cursor getAccountSummaries(final long accountId) {
        String selection =
                "account_id = ? AND summary_flag = ?";
        String[] selectionArgs = new String[]{String.valueOf(accountId), String.valueOf(1)};
        return database
                .query("notifications", NotificationDatabaseHelper.notificationColumns, selection,
                        selectionArgs, null, null, null);
    }

    /**
     * Collects the account_ids with suspend_flag 1. When any exist but isHubActive() is false, an
     * empty set is returned instead, so callers then see no account as suspended.
     */
    public HashSet<Long> getSuspendedAccountIds() {
        HashSet<Long> accountIds = new HashSet<>();

        Cursor cursor = database
                .query("accounts", new String[]{"account_id"},
                        "suspend_flag = 1", null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    long count = cursor.getCount();
                    cursor.moveToFirst();
                    // Loops count times from the first row; the getCount check above keeps
                    // moveToFirst from running on an empty cursor.
                    for (int i = 0; i < count; i++) {
                        int accountIdColumn = cursor.getColumnIndexOrThrow(
                                "account_id");
                        accountIds.add(cursor.getLong(accountIdColumn));
                        cursor.moveToNext();
                    }
                }
            } finally {
                cursor.close();
            }
        }

        if (!accountIds.isEmpty() && !isHubActive()) {
            return new HashSet<>();
        }
        return accountIds;
    }

    /**
     * Returns one row for the account among non-summary, non-level1 rows with nonzero post_time.
     * featuredFirst true picks the newest server_time and false the oldest.
     */
    public Cursor getUnpostedForAccount(final long accountId, final boolean featuredFirst) {
        String selection = "summary_flag = ? AND "
                + "post_time != ? AND "
                + "account_id = ? AND "
                + "level1_flag != 1";
        String[] selectionArgs = new String[]{String.valueOf(0), String.valueOf(0),
                String.valueOf(accountId)};
        final String orderBy = "server_time" +
                (featuredFirst ? " DESC" : " ASC");
        return database
                .query("notifications", NotificationDatabaseHelper.notificationColumns, selection,
                        selectionArgs, null, null, orderBy, String.valueOf(1));
    }

    /**
     * A process needs both foreground importance and the exact name to match; a process with that
     * name at lower importance does not count.
     */
    private boolean isHubForegroundProcess(ActivityManager.RunningAppProcessInfo runningAppProcess) {
        return runningAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && runningAppProcess.processName.equals("com.garrobex.hub");
    }

    /**
     * Inside a managed profile with cross-profile enabled, active means the screen is interactive,
     * or that no PowerManager is available. Otherwise active means a process named
     * "com.garrobex.hub" is at foreground importance. With no ActivityManager or no process
     * list, the result is false.
     */
    private boolean isHubActive() {
        Context appContext = NotificationService.getAppContext();
        try {
            if (ProfileManager.isManagedProfile(appContext,
                    ProfileManager.getCurrentProfile(appContext))) {
                if (ProfileManager.isCrossProfileEnabled(appContext)) {
                    PowerManager powerManager =
                            (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                    return powerManager == null || powerManager.isInteractive();
                }
            }

            ActivityManager activityManager =
                    (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager == null
                    ? null
                    : activityManager.getRunningAppProcesses();
            if (runningAppProcesses == null) {
                return false;
            }

            for (ActivityManager.RunningAppProcessInfo process : runningAppProcesses) {
                if (isHubForegroundProcess(process)) {
                    return true;
                }
            }
        } catch (Exception ignore) {
            // Treat the hub as active when the process state can't be determined.
            return true;
        }
        return false;
    }

    /**
     * Returns the newest hub-owned rows still at post_time 0, at most limit of them.
     * Integer.toString passes limit into LIMIT as written, instead of dropping values of 0 or less
     * the way queryNotifications does.
     */
    public Cursor getUnpostedHubNotifications(int limit) {
        String selection =
                "post_time = ? AND is_hub_owned = ?";
        String[] selectionArgs = new String[]{String.valueOf(0), String.valueOf(1)};
        return database.query("notifications", NotificationDatabaseHelper.notificationColumns,
                selection, selectionArgs, null, null, "server_time DESC",
                Integer.toString(limit));
    }

    /**
     * Returns the value stored under NEXT_ID_KEY, or null when none is stored or the cursor is
     * null.
     */
    public String getNextId() {
        String result = null;
        String whereClause = "key = ?";
        String[] whereArgs = new String[]{NEXT_ID_KEY};
        final Cursor cursor = database
                .query("key_value", NotificationDatabaseHelper.keyValueColumns, whereClause,
                        whereArgs, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() <= 0) {
                    Logger.verbose(LOG_TAG, "No value for key = %s", NEXT_ID_KEY);
                } else {
                    cursor.moveToFirst();
                    // Index 2 is the value column, because keyValueColumns lists _id, key and
                    // value in that order.
                    result = cursor.getString(2);
                    Logger.verbose(LOG_TAG, "Retrieved value = %s for key = %s", result,
                            NEXT_ID_KEY);
                }
            } finally {
                cursor.close();
            }
        } else {
            Logger.verbose(LOG_TAG, "Failed to retrieve value for key = %s",
                    NEXT_ID_KEY);
        }
        return result;
    }
}
