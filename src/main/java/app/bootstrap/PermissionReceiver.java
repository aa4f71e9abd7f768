package app.bootstrap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.Logger;
import permissions.PermissionCallback;

/**
 * Registered by PermissionUtils.registerPermissionReceiver for
 * com.garrobex.infrastructure.INSUFFICIENT_PERMISSIONS: the companion reports that the app's
 * runtime permissions were revoked, so they are requested again.
 */
public class PermissionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("PermissionReceiver", "Insufficient permissions reported, requesting them again");
        PermissionUtils.requestPermissions(context, new PermissionCallback() {
        });
    }
}
