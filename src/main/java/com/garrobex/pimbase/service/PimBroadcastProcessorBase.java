package com.garrobex.pimbase.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.log.Logger;

/**
 * Processes broadcast actions in the background. In these methods you can perform longer-running activities.
 */

public abstract class PimBroadcastProcessorBase extends Worker {
    public static final String TAG = "PimBroadcastProcessorBase";

    /**
     * Tracks the PIM pause state.
     */
    private static boolean paused = false;


    /**
     * Constructor
     *
     * @param context Application context
     * @param params  Parameters to construct this worker
     */
    public PimBroadcastProcessorBase(Context context, WorkerParameters params) {
        super(context, params);
        // Runs for every worker instance, before doWork.
        Logger.loadUserSerialNumber(context);
    }

    /**
     * Runs on a WorkManager background thread. Each work request carries one action, dispatched to
     * the matching hook below.
     */
    @Override
    public Result doWork() {
        // The action travels in the input data under this key. A value not matched below goes to
        // onUnknownAction with the whole input data.
        final String action = getInputData().getString("com.garrobex.pimbase.extra.ACTION");
        Log.d(TAG, String.format("[%s] doWork(): action=%s", this.getId(), action));
        switch (action) {
            case "com.garrobex.infrastructure.PIM_PAUSE":

                // paused is static, so every worker in the process shares it. It is set before
                // onPimPause, so the hook already sees the new state.
                paused = true;
                onPimPause();
                break;

            case "com.garrobex.infrastructure.PIM_UPGRADE_STARTING":
                onPimUpgradeStarting();
                break;

            case "com.garrobex.infrastructure.ACTION_STARTING_ACCOUNTS":
                onAccountsStarting();
                break;

            case Intent.ACTION_LOCALE_CHANGED:
                onLocaleChanged();
                break;

            case Intent.ACTION_BOOT_COMPLETED:
                onBootCompleted();
                break;

            case Intent.ACTION_MY_PACKAGE_REPLACED:
                onPackageReplaced();
                break;

            case "com.garrobex.infrastructure.PIM_UPGRADE_COMPLETE":
                onPimUpgradeComplete();
                break;

            case "com.garrobex.infrastructure.PIM_STARTING":
                onPimStarting();
                break;

            case "com.garrobex.infrastructure.PIM_RESUME":
                // Cleared before onPimResume runs, mirroring the pause case.
                paused = false;
                onPimResume();
                break;

            default:
                onUnknownAction(getInputData());
                break;
        }
        // The same result is returned for every action, whatever the hook did.
        return Result.success();
    }

    /**
     * Called when pim is starting.
     */
    protected void onPimStarting() {
    }

    /**
     * Called when boot completes.
     */
    protected void onBootCompleted() {
    }

    /**
     * Called when LMP pause occurs.
     */
    protected abstract void onPimPause();

    /**
     * Called when LMP system resumes.
     */
    protected abstract void onPimResume();

    /**
     * Called when localisation changes.
     */
    protected void onLocaleChanged() {
    }

    /**
     * Called when our package is replaced with a new version
     */
    protected void onPackageReplaced() {
    }

    /**
     * Called when an LMP upgrade begins
     */
    protected void onPimUpgradeStarting() {
    }

    /**
     * Called when an LMP upgraded completes
     */
    protected void onPimUpgradeComplete() {
    }

    /**
     * Called when an LMP accounts service starts
     */
    protected void onAccountsStarting() {
    }

    /**
     * Called when an unknown action occurs
     */
    protected abstract void onUnknownAction(Data inputData);
}
