/*
 * Defines the notifications.db schema at version 7. It has four tables, for notifications,
 * per-account suspend flags, key/value pairs and per-notification menu lists, plus the column
 * lists NotificationDataStore projects from them. onCreate builds every table with all current
 * columns. upgradeToVersion2 through upgradeToVersion7 each add one column or table to bring an
 * older schema up to that layout. createSchemaForVersion instead drops all four tables and
 * rebuilds them, discarding stored rows.
 */
package com.garrobex.hub.notifications.datastore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.log.Logger;
import app.dorlatro.PimDatabaseHelper;

/**
 * Handles creation, opening, closing and updating of the notifications database.
 */
@SuppressWarnings("unused")
class NotificationDatabaseHelper extends PimDatabaseHelper {

    /**
     * Full notification projection used by the store's queries; each name must exist as a column
     * created in onCreate or added by an upgrade step.
     */
    static final String[] notificationColumns = new String[]{"_id",
            "notification_id", "notification_tag",
            "repost_flag", "level1_flag",
            "headsup_flag", "summary_flag",
            "group_key", "account_id",
            "message_uri", "mime_type",
            "server_time", "received_time",
            "post_time", "message_state", "sender_uri",
            "sender",
            "sender_email",
            "subject",
            "body",
            "notification_mime_type",
            "entity_account_id", "is_hub_owned"
    };

    /**
     * Read by getAccountSuspendStates, which finds columns by name, so the order here is not
     * relied on.
     */
    static final String[] accountColumns = new String[]{"_id", "account_id",
            "suspend_flag"
    };

    /**
     * The order matters: getNextId reads the value by cursor index 2.
     */
    static final String[] keyValueColumns = new String[]{"_id", "key",
            "value"
    };

    NotificationDatabaseHelper(Context context) {
        super(context, "notifications.db", null, 7);
    }

    /**
     * Drops with IF EXISTS so a partly built schema can still be cleared, then recreates every
     * table through onCreate.
     */
    private void dropAllTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS notifications");
        db.execSQL("DROP TABLE IF EXISTS accounts");
        db.execSQL("DROP TABLE IF EXISTS key_value");
        db.execSQL("DROP TABLE IF EXISTS menu_list");
        onCreate(db);
    }

    /**
     * Ignores oldVersion and resets the whole database, losing all notifications, account flags,
     * key/value pairs and menu lists.
     */
    @Override
    protected void createSchemaForVersion(SQLiteDatabase db, int oldVersion) {
        Logger.warn("NOTIF-SQLiteOpenHelper",
                "onDatabaseReset database from version ");
        dropAllTables(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table notifications("
                + "_id integer primary key,"
                + "notification_id integer,"
                + "notification_tag text,"
                + "repost_flag integer,"
                + "level1_flag integer,"
                + "headsup_flag integer,"
                + "summary_flag integer,"
                + "group_key text,"
                + "account_id integer,"
                + "message_uri text,"
                + "mime_type text,"
                + "server_time integer,"
                + "received_time integer,"
                + "post_time integer,"
                + "message_state integer,"
                + "sender_uri text,"
                + "sender text,"
                + "sender_email text,"
                + "subject text,"
                + "body text,"
                + "notification_mime_type text,"
                + "entity_account_id integer,"
                + "is_hub_owned integer"
                + ");");
        db.execSQL("create table accounts("
                + "_id integer primary key,"
                + "account_id integer,"
                + "suspend_flag integer"
                + ");");
        db.execSQL("create table key_value("
                + "_id integer primary key,"
                + "key text,"
                + "value text"
                + ");");
        // notification_id is the primary key, so each notification has at most one menu list row,
        // which holds both variants.
        db.execSQL("create table menu_list("
                + "notification_id integer primary key,"
                + "account_id integer,"
                + "menu_list text,"
                + "menu_list_undoable text"
                + ");");
    }

    void upgradeToVersion2(SQLiteDatabase db) {
        Logger.info("NOTIF-SQLiteOpenHelper", "upgradeToVersion2");
        db.execSQL("ALTER TABLE notifications ADD "
                + "notification_mime_type TEXT");
    }

    void upgradeToVersion3(SQLiteDatabase db) {
        Logger.info("NOTIF-SQLiteOpenHelper", "upgradeToVersion3");
        db.execSQL("ALTER TABLE notifications ADD "
                + "entity_account_id INTEGER");
    }

    void upgradeToVersion4(SQLiteDatabase db) {
        Logger.info("NOTIF-SQLiteOpenHelper", "upgradeToVersion4");
        db.execSQL("ALTER TABLE notifications ADD "
                + "is_hub_owned INTEGER");
        // Preserve existing notifications as hub owned
        db.execSQL("UPDATE notifications SET "
                + "is_hub_owned = 1 WHERE "
                + "is_hub_owned IS NULL;");

    }

    void upgradeToVersion5(SQLiteDatabase db) {
        Logger.info("NOTIF-SQLiteOpenHelper", "upgradeToVersion5");
        // Same definition as in onCreate, so upgraded and fresh databases share the menu_list
        // layout.
        db.execSQL("create table menu_list("
                + "notification_id integer primary key,"
                + "account_id integer,"
                + "menu_list text,"
                + "menu_list_undoable text"
                + ");");
    }

    void upgradeToVersion6(SQLiteDatabase db) {
        Logger.info("NOTIF-SQLiteOpenHelper", "upgradeToVersion6");
        db.execSQL("ALTER TABLE notifications ADD "
                + "sender_email TEXT");
    }

    void upgradeToVersion7(SQLiteDatabase db) {
        Logger.info("NOTIF-SQLiteOpenHelper", "upgradeToVersion7");
        // ALTER TABLE appends the column at the end, so an upgraded table's column order differs
        // from onCreate. The store names its columns in projections, so queries are not affected.
        db.execSQL("ALTER TABLE notifications ADD "
                + "message_state INTEGER");
    }
}
