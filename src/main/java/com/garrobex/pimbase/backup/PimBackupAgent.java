/*
 * Backup agent that runs helper-based backup and restore, but holds a restore back while the PIM
 * lock reports locked. Each pass registers helpers through BackupHelpers, brackets the base-class
 * work with started and finished calls, and logs the helper count. A held-back restore is
 * remembered in a private SharedPreferences flag; when a PIM resume broadcast arrives, the
 * receiver reads the flag and requests a fresh restore, and a restore that finishes with error 0
 * clears it.
 */
package com.garrobex.pimbase.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.RestoreObserver;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import com.garrobex.pimbase.util.PimLockUtils;

import app.log.Logger;

import java.io.IOException;

public class PimBackupAgent extends BackupAgentHelper {
    private static final String LOG_TAG = "PimBackupAgent";

    /**
     * Perform the backup, using as many BackupHelpers as necessary
     */
    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        // Helpers must be added before super.onBackup, which dispatches to them; the count they
        // return is only logged. If super.onBackup throws, onBackupFinished is not reached.
        Logger.info(LOG_TAG, "Backup process started for %d helper(s)", BackupHelpers.addBackupHelpers(this));
        BackupHelpers.onBackupStarted();
        super.onBackup(oldState, data, newState);
        BackupHelpers.onBackupFinished();
    }

    /**
     * Perform the restore, using as many BackupHelpers as necessary
     */
    @Override
    public void onRestore(final BackupDataInput data, final int appVersionCode,
            final ParcelFileDescriptor newState) throws IOException {
        // shouldDelayRestore also records its answer, so an unlocked restore resets the retry flag
        // to false and a locked one leaves it true.
        if (!shouldDelayRestore(getBaseContext())) {
            Logger.info(LOG_TAG, "Restore process started for appVersionCode %d for %d helper(s)",
                    appVersionCode, BackupHelpers.addRestoreHelpers(this));
            BackupHelpers.onRestoreStarted();
            super.onRestore(data, appVersionCode, newState);
            BackupHelpers.onRestoreFinished();
        } else {
            // Nothing is read from data on this path; only the flag stored by shouldDelayRestore
            // marks the restore as pending.
            Logger.info(LOG_TAG, "Delaying restore for appVersionCode %d", appVersionCode);
        }
    }

    /**
     * Every call overwrites the stored flag with the current lock state, e.g. a call made while
     * unlocked clears a pending retry.
     */
    public static boolean shouldDelayRestore(final Context context) {
        final boolean shouldDelay = PimLockUtils.isLocked(context);
        storeRestoreFlag(context, shouldDelay);
        return shouldDelay;
    }

    private static void storeRestoreFlag(final Context context, final boolean flag) {
        try {
            Logger.verbose(LOG_TAG, "Storing %s: %s", "should_restore", flag);
            final SharedPreferences preferences = context.getSharedPreferences(
                    "pim_backup_agent_share_pref", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("should_restore", flag);
            // apply() writes asynchronously; failures in this method are only logged at debug
            // level and never propagate.
            editor.apply();
        } catch (final Exception e) {
            Logger.debug(LOG_TAG, e, "Exception while storing %s", "should_restore");
        }
    }

    private static boolean readRestoreFlag(final Context context) {
        // A missing key, null preferences or an exception all read as false, meaning no retry.
        boolean readValue = false;
        try {
            final SharedPreferences preferences = context.getSharedPreferences(
                    "pim_backup_agent_share_pref", Context.MODE_PRIVATE);
            if (preferences != null) {
                readValue = preferences.getBoolean("should_restore", false);
            }
            Logger.verbose(LOG_TAG, "Read %s: %s", "should_restore", readValue);
        } catch (final Exception e) {
            Logger.debug(LOG_TAG, e, "Exception while reading %s", "should_restore");
        }
        return readValue;
    }

    private static void retryRestore(final Context context) {
        if (readRestoreFlag(context)) {
            Logger.info(LOG_TAG, "Retrying restore");
            new BackupHelpers(context).requestRestore(new RestoreObserver() {
                @Override
                public void restoreStarting(final int numPackages) {
                    super.restoreStarting(numPackages);
                    Logger.info(LOG_TAG, "Restore starting for %d packages", numPackages);
                }

                @Override
                public void onUpdate(final int nowBeingRestored,
                        final String currentPackage) {
                    super.onUpdate(nowBeingRestored, currentPackage);
                    Logger.info(LOG_TAG, "onUpdate(%d, %s)", nowBeingRestored, currentPackage);
                }

                @Override
                public void restoreFinished(final int error) {
                    super.restoreFinished(error);
                    Logger.info(LOG_TAG, "Restore finished with error code: %d", error);
                    // Only error code 0 clears the flag, so a failed retry stays pending for the
                    // next resume broadcast.
                    if (error == 0) {
                        storeRestoreFlag(context, false);
                    }
                }
            });
        }
    }

    /**
     * Retries a delayed restore when PIM resumes.
     */
    public static class RestoreRetryTrigger extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            Logger.info("RestoreRetryTrigger", "Received %s", action);
            // Any other action delivered to this receiver is logged and ignored.
            if ("com.garrobex.infrastructure.PIM_RESUME".equals(action)) {
                retryRestore(context);
            }
        }
    }

}
