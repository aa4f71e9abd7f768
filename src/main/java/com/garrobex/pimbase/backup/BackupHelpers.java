package com.garrobex.pimbase.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

import app.log.Logger;

/**
 * The backup helpers PimBackupAgent runs: the app's default shared preferences (its settings).
 */
class BackupHelpers {

    private static final String LOG_TAG = "PimBackupAgent";
    private static final String PREFERENCES_KEY = "prefs";

    private final Context context;

    BackupHelpers(Context context) {
        this.context = context;
    }

    private static int addHelpers(BackupAgentHelper agent) {
        agent.addHelper(PREFERENCES_KEY,
                new SharedPreferencesBackupHelper(agent, agent.getPackageName() + "_preferences"));
        return 1;
    }

    /**
     * @return the number of helpers added
     */
    static int addBackupHelpers(BackupAgentHelper agent) {
        return addHelpers(agent);
    }

    /**
     * @return the number of helpers added
     */
    static int addRestoreHelpers(BackupAgentHelper agent) {
        return addHelpers(agent);
    }

    static void onBackupStarted() {
        Logger.debug(LOG_TAG, "backup started");
    }

    static void onBackupFinished() {
        Logger.debug(LOG_TAG, "backup finished");
    }

    static void onRestoreStarted() {
        Logger.debug(LOG_TAG, "restore started");
    }

    static void onRestoreFinished() {
        Logger.debug(LOG_TAG, "restore finished");
    }

    /**
     * Asks the backup manager to restore this package's last backup.
     */
    void requestRestore(RestoreObserver observer) {
        new BackupManager(context).requestRestore(observer);
    }
}
