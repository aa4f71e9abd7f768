package com.garrobex.pimbase.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import app.packages.ExternalPackages;
import app.packages.PackageEntry;

import app.log.NotificationHelper;
import app.log.Logger;

import app.permission.LicenseState;
import permission.ResultListener;

import com.garrobex.concierge.ConciergeManager;

/**
 * Listens to license state changes of the monitored packages at the ConciergeManager and dispatches the
 * received states to the package entries.
 */
public class LicenseStateMonitorService extends Service implements ResultListener {
    /**
     * Packages whose license state is monitored
     */
    private static final List<PackageEntry> monitoredStates = new ArrayList<>();

    static {
        // onStartCommand checks packages in this order, and onLicenseStateChanged ignores any package not
        // listed.
        monitoredStates.add(ExternalPackages.TASKS);
        monitoredStates.add(ExternalPackages.NOTES);
    }

    /**
     * Caches the state and sends the state broadcast of the given package entry, unless the state is INIT
     *
     * @param context Context of the callee
     * @param entry   Entry of a tracked package
     * @param state   License state of the package
     */
    private void dispatchState(Context context, PackageEntry entry, LicenseState state) {
        // INIT is dropped entirely: nothing is cached and no broadcast is sent.
        if (state == LicenseState.INIT)
            return;
        else {
            // An entry may implement either interface, both or neither. The cache is written
            // before the broadcast goes out.
            if (entry instanceof PackageEntry.StateCacher)
                ((PackageEntry.StateCacher) entry).cacheState(context, state);
            if (entry instanceof PackageEntry.StateProvider) {
                String action = ((PackageEntry.StateProvider) entry).getStateAction();
                Intent newState = new Intent(action);
                Logger.debug("LMonitor", "Sending broadcast: %s", action);
                // Only receivers holding this permission get the broadcast.
                context.sendBroadcast(newState, "com.garrobex.pim.permission.INTERNAL");
            }
        }
    }

    /**
     * Checks the state and calls the dispatcher
     *
     * @param entry Package entry to check the state of
     */
    private void checkState(PackageEntry entry) {
        Context con = getBaseContext();
        String thatPackage = entry.packageName;
        LicenseState state = ConciergeManager.getInstance().getLicenseState(con, thatPackage);
        Logger.debug("LMonitor", "State of %s: %d", thatPackage, state.ordinal());
        dispatchState(con, entry, state);
    }

    @Override
    public void onLicenseStateChanged(String featurePackage) {
        // Stops at the first entry whose package name matches.
        for (PackageEntry pd : monitoredStates) {
            if (pd.packageName.equals(featurePackage)) {
                checkState(pd);
                break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service enters the foreground before registering with ConciergeManager.
        // onStartCommand repeats this on every start.
        NotificationHelper.startForegroundWithDefaultNotification(this);

        Logger.info("LMonitor", "Adding listener");
        ConciergeManager.getInstance().addResultListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info("LMonitor", "Removing listener");
        // Unregisters so no state change reaches a destroyed service.
        ConciergeManager.getInstance().removeResultListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationHelper.startForegroundWithDefaultNotification(this);
        super.onStartCommand(intent, flags, startId);
        // Each start rechecks every monitored package, not only those that changed.
        for (PackageEntry pd : monitoredStates) {
            checkState(pd);
        }

        // Sticky, so the system restarts the service after it is killed, and that start rechecks
        // all packages.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This service is start-only; binding is not supported.
        return null;
    }
}
