package trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.pimbase.service.LicenseStateMonitorService;

import app.log.NotificationHelper;

/**
 * A receiver that starts the licence-state check: LicenseStateMonitorService, a foreground
 * service that rechecks every monitored package when it starts.
 */
public abstract class LicenseStateTriggerBase extends BroadcastReceiver {

    protected void triggerCheck(Context context) {
        NotificationHelper.startForegroundServiceSafely(context,
                new Intent(context, LicenseStateMonitorService.class));
    }
}
