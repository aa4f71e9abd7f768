package com.garrobex.pimbase.receiver;

import android.content.Context;
import android.content.Intent;

import trigger.LicenseStateTriggerBase;

/**
 * Triggers a license state check when it receives a broadcast.
 */
public class LicenseStateMonitorBootTrigger extends LicenseStateTriggerBase {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every received broadcast starts a check; the action and extras are not inspected.
        triggerCheck(context);
    }
}
