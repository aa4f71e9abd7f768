/*
 * WorkManager job that runs the ConciergeManager permission check synchronously on the worker's
 * background thread and turns the answer into the work result.
 */
package com.garrobex.concierge;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Checks the BBCI runtime permissions in the background.
 */
public class ConciergeWorker extends Worker {
    private static final String TAG = "ConciergeWorker";

    public ConciergeWorker(final Context context, final WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Log.d(TAG, String.format("[%s] doWork: Checking runtime permissions", getId()));
        final Context context = getApplicationContext();

        final ConciergeManager conciergeManager = ConciergeManager.getInstance();

        final ConciergePermissionCheckResult result = conciergeManager.checkPermissionsSync(context);

        Log.v(TAG, String.format("[%s] doWork: Checked runtime permissions: %b", getId(), result.isGranted()));

        // A check that is not granted reports failure rather than retry, so WorkManager does not
        // reschedule this run on its own.
        return result.isGranted() ? Result.success() : Result.failure();
    }
}
