package com.garrobex.common.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Service for collecting PIM Logs
 */
public class PIMLoggerService extends Service {

    private static final String LOG_TAG = "PIMLS";

    @Override
    public IBinder onBind(final Intent intent) {
        // Binding is not supported; returning null refuses every bind request.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, so it stays
        // available for dumpsys.
        return Service.START_STICKY;
    }

    @Override
    protected void dump(final FileDescriptor fd, final PrintWriter out, final String[] args) {
        boolean redacted = true;

        // With LOGS redaction, the logs do not contain personal information such as user email address,
        // subject and content of the email. if "PIMLoggingService PIM" without the "redact" parameter
        // is passed through the Andriod Shell, we can get non-redacted logs.
        // adb shell "dumpsys PIMLoggingService pim > ./pim.txt"
        if ((null != args) && (1 == args.length)) {
        	// Exactly one argument of any value turns redaction off; null, no arguments, or two or
        	// more keep it on.
        	redacted = false;
        }
        Log.i(LOG_TAG, "dump called: " + redacted);

        PIMLogger.getInstance().dump(out, redacted);
    }
}
