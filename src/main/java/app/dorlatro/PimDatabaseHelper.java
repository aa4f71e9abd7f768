/*
 * Base SQLiteOpenHelper that moves a database forward one version at a time. For each N after the
 * old version up to the new one, it reflectively calls a subclass method named upgradeToVersionN
 * that takes an SQLiteDatabase. If any step fails, or the database is downgraded, it sends a reset
 * broadcast, drops every table and view outside the android_/sqlite_ names, and rebuilds through
 * onCreate. Foreign key enforcement is switched on for every connection, and dbVersion tracks the
 * last step that completed.
 */
package app.dorlatro;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.log.Logger;

/**
 * Schema upgrade utilities. Subclasses must implement the createSchemaForVersion
 * method.
 */
public abstract class PimDatabaseHelper extends SQLiteOpenHelper {

    protected final Context context;
    /**
     * Updated after each successful upgrade step; onCreate and the wipe paths here do not touch
     * it.
     */
    protected int dbVersion = 0;

    public PimDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    /**
     * Views go first, then tables.
     */
    private void dropAllObjects(SQLiteDatabase db) {
        dropAllViews(db);
        dropAllTables(db);
    }

    private void dropAllTables(SQLiteDatabase db) {
        // The exception is thrown and caught only to capture the current call stack for the
        // warning log.
        try {
            throw new Exception();
        } catch (Exception e) {
            Logger.warn("PimDBH", e, "dropAllTables: %s", getDatabaseName());
        }

        // Drop all the tables
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android_%' AND name NOT LIKE 'sqlite_%'", null);

        // In LIKE, _ matches any single character. The query's filters therefore skip
        // android_metadata and SQLite's internal tables, along with any name that starts with
        // "android" or "sqlite" followed by one more character.
        if (tables != null) {
            try {
                if (tables.moveToFirst()) {
                    while (!tables.isAfterLast()) {
                        String table_name = tables.getString(0);
                        Logger.debug("PimDBH", "drop table: " + table_name);

                        // A failed drop is logged and the loop moves on, so one table cannot stop
                        // the rest from being dropped; the cursor is closed in finally either way.
                        try {
                            db.execSQL("DROP TABLE IF EXISTS " + table_name);
                        } catch (Throwable throwable) {
                            Logger.warn("PimDBH", "Unable to delete " + table_name + " with error " + throwable.getMessage());
                        }

                        tables.moveToNext();
                    }

                }
            } catch (Throwable ex) {
                Logger.info("PimDBH", "Exception deleting tables " + ex.getMessage());
            } finally {
                tables.close();
            }
        }
    }

    private void dropAllViews(SQLiteDatabase db) {
        // Drop all the views
        Cursor views = db.rawQuery("SELECT name FROM sqlite_master WHERE type='view' AND name NOT LIKE 'android_%' AND name NOT LIKE 'sqlite_%'", null);

        if (views != null) {
            try {
                if (views.moveToFirst()) {
                    while (!views.isAfterLast()) {
                        String view_name = views.getString(0);
                        Logger.debug("PimDBH", "drop view: " + view_name);

                        // Same per-object handling as dropAllTables: each failure is logged and
                        // skipped.
                        try {
                            db.execSQL("DROP VIEW IF EXISTS " + view_name);
                        } catch (Throwable throwable) {
                            Logger.warn("PimDBH", "Unable to delete " + view_name + " with error " + throwable.getMessage());
                        }

                        views.moveToNext();
                    }
                }
            } catch (Throwable ex) {
                Logger.info("PimDBH", "Exception deleting views " + ex.getMessage());
            } finally {
                views.close();
            }
        }
    }

    /**
     * Both callers pass db.getPath(), so the extra carries the file path. Stopped packages are
     * included, and only receivers holding the internal permission get the intent.
     */
    private void broadcastReset(String databaseName) {
        Intent intent = new Intent("com.garrobex.infrastructure.PIM_DB_RESET");
        intent.putExtra("__database_name__", databaseName);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent, "com.garrobex.pim.permission.INTERNAL");
    }

    public static class UpgradeException extends Exception {
        /**
         * The version whose upgrade step failed, later passed to createSchemaForVersion.
         */
        public final int version;

        public UpgradeException(String what, int version) {
            super(what);
            this.version = version;
        }
    }

    /**
     * Find method of the form upgradeToVersion#, invoke it if found and set the dbVersion variable.
     *
     * @param db database
     * @param version version to upgrade to
     */
    private void applyUpgrade(SQLiteDatabase db, int version) throws UpgradeException {
        String method = "upgradeToVersion" + String.valueOf(version);

        try {
            // getDeclaredMethod looks only at the runtime class itself, so step methods must be
            // declared on the concrete subclass, not inherited. setAccessible lets them be
            // private.
            Method m = getClass().getDeclaredMethod(method, SQLiteDatabase.class);
            m.setAccessible(true);
            m.invoke(this, db);
            // Set only after the step returns without throwing.
            dbVersion = version;
        } catch (NoSuchMethodException e) {
            throw new UpgradeException("No upgrade method found", version);
        } catch (IllegalAccessException e) {
            throw new UpgradeException("Unable to acces method " + method, version);
        } catch (IllegalArgumentException e) {
            throw new UpgradeException("Wrong number of arguments for " + method, version);
        } catch (InvocationTargetException e) {
            // The step's own exception arrives wrapped; its cause's message becomes the
            // UpgradeException message and may be null.
            Logger.error("PimDBH", e.getTargetException(), "Error upgrading database " + db.getPath() + ", version " + String.valueOf(version) + ", with error: " + e.getTargetException().getMessage());
            throw new UpgradeException(e.getTargetException().getMessage(), version);
        } catch (Throwable e) {
            Logger.error("PimDBH", e, "Error upgrading database " + db.getPath() + ", version " + String.valueOf(version) + ", with error: " + e.getMessage());
            throw new UpgradeException("Unknown exception upgrading database", version);
        }
    }

    /**
     * Upgrade the version of the database step by step.
     * i.e. if upgrading to version 3 from version 1 run the upgradeToVersion2 and
     * upgradeToVersion3 methods in sequence.
     *
     * @param db database to apply changes to
     * @param oldVersion old version prior to change
     * @param newVersion new version to move to
     */
    void upgradeRange(SQLiteDatabase db, int oldVersion, int newVersion) throws UpgradeException {
        // Pre-increment skips oldVersion itself: from 1 to 3 runs steps 2 then 3, and equal
        // versions run none. The first failing step throws, so later steps never run.
        for (int current = oldVersion; ++current <= newVersion; ) {
            applyUpgrade(db, current);
            Logger.info("PimDBH", "Database " + db.getPath() + " have been upgraded to version " + String.valueOf(current));
        }
    }

    /**
     * Called with the version whose upgrade failed, before all tables and views
     * are dropped and the database is recreated.
     *
     * @param db database
     * @param version version whose upgrade failed
     */
    protected abstract void createSchemaForVersion(SQLiteDatabase db, int version);

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);

        // Runs on each open, before onCreate, onUpgrade or onDowngrade, so those see foreign keys
        // enforced.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every downgrade wipes the database; no step methods run.
        broadcastReset(db.getPath());

        Logger.info("PimDBH", "Downgrades not supported - delete all accounts and database content for " + db.getPath());

        dropAllObjects(db);

        onCreate(db);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Because the failure is caught here, onUpgrade returns normally and SQLiteOpenHelper
        // records newVersion on the rebuilt schema.
        try {
            upgradeRange(db, oldVersion, newVersion);
        } catch (UpgradeException e) {
            Logger.warn("PimDBH", "Upgrade error: " + e.getMessage());
            Logger.warn("PimDBH", "Fatal error upgrading database " + db.getPath() + ", dropping and recreating all tables");

            broadcastReset(db.getPath());

            // The subclass hook runs with the failed version before the wipe and the recreation.
            createSchemaForVersion(db, e.version);
            dropAllObjects(db);
            onCreate(db);

            Logger.info("PimDBH", "Database recreate complete on " + db.getPath());
        }
    }
}
