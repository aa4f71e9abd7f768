package com.garrobex.pimbase.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.common.logging.Logger;
import com.garrobex.pimbase.telemetry.weekly.WeeklyTelemetryJob;

/**
 * Receives the weekly telemetry intent and runs the weekly telemetry job.
 */
public class WeeklyTelemetryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any action other than RUN_WEEKLY is logged and then ignored.
        Logger.info("telemetry", "TelemetryAccountReceiver - Recieved intent action %s", action);

        // Check action, make sure it's something we expect.
        if (!"com.garrobex.ddt.telemetry.RUN_WEEKLY".equals(action)) {
            return;
        }
        // The job runs on the receiver's thread.
        WeeklyTelemetryJob.run(context);
    }
}
