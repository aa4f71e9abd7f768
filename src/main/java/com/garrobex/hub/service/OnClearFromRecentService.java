/*
 * Started service whose job is to notice when the app's task is removed from recents, then ask a
 * content provider to run its hub_app_terminated method and stop itself. It offers no binding.
 */
package com.garrobex.hub.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.garrobex.hub.util.ServiceUtils;
import com.garrobex.provider.ObserverContract;

public class OnClearFromRecentService extends Service {

    private static final String LOG_TAG = "ClearFromRecentService";

    @Override public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        ServiceUtils.prepareService(this);
        super.onCreate();
    }

    @Override public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        ServiceUtils.prepareService(this);
        Log.d(LOG_TAG, "Service Started");
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "Service Destroyed");
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        // Tell BBCI that the hub app was terminated so it starts its observer
        Log.i(LOG_TAG,
                "Detected hub app is killed, notify BBCI to start observer monitor work change");
        // ContentResolver.call throws IllegalArgumentException when no provider matches the URI,
        // so that case is only logged and the service still stops.
        try {
            getBaseContext().getContentResolver()
                    .call(ObserverContract.CONTENT_URI, "hub_app_terminated", null, null);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "Unable to start BBCI observer to monitor changes", e);
        }
        stopSelf();
    }
}
