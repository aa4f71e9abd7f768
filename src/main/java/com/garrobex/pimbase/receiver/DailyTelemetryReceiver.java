package com.garrobex.pimbase.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import app.log.Logger;

public class DailyTelemetryReceiver extends BroadcastReceiver {

    /**
     * Manifest meta-data key on this receiver; its value is a ';'-separated list of fully
     * qualified DailyTelemetrySource class names.
     */
    private static final String TAG_DTR_SOURCES = "com.garrobex.pimbase.receiver.dtr_sources";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than RUN_DAILY is logged and then ignored.
        String action = intent.getAction();
        Logger.info("telemetry", "DailyTelemetryReceiver - Received intent action %s", action);

        // Check action, make sure it's something we expect.
        if (!"com.garrobex.ddt.telemetry.RUN_DAILY".equals(action)) {
            return;
        }

        try {
            // Get the list of data sources from the AndroidManifest.
            ComponentName cnTelemetry = new ComponentName(context, getClass().getName());
            ActivityInfo ai = context.getPackageManager()
                    .getReceiverInfo(cnTelemetry, PackageManager.GET_META_DATA);
            // A receiver without this meta-data entry runs no sources.
            String dataSources = ai.metaData.getString(TAG_DTR_SOURCES);
            if (dataSources == null) {
                return;
            }

            // Go through each of them and try to invoke them.
            String [] sources = dataSources.split(";");
            for (int i = 0; i < sources.length; ++i) {
                try {
                    // Each source needs a public no-argument constructor. A failure to create or
                    // cast one is logged and the loop moves on; exceptions thrown from collect()
                    // are not caught and end the loop.
                    DailyTelemetrySource dts = (DailyTelemetrySource)Class.forName(sources[i]).newInstance();
                    dts.collect(context);
                } catch (ClassNotFoundException cnfe) {
                    Logger.error("telemetry", cnfe, "Class %s not found", sources[i]);
                } catch (InstantiationException ie) {
                    Logger.error("telemetry", ie, "Error instantiating class %s", sources[i]);
                } catch (IllegalAccessException iae) {
                    Logger.error("telemetry", iae, "Error accessing class %s", sources[i]);
                } catch (ClassCastException cce) {
                    Logger.error("telemetry", cce, "Class %s is not a DailyTelemetrySource", sources[i]);
                }
            }
        } catch (PackageManager.NameNotFoundException nnfe) {
            Logger.error("telemetry", nnfe, "Error getting meta data");
        }
    }

    /**
     * All daily data sources need to implement this interface
     */
    public interface DailyTelemetrySource {
        /**
         * Collects the items the data source wants to report.
         * @param context The context from which the request came.
         */
        void collect(Context context);
    }
}
