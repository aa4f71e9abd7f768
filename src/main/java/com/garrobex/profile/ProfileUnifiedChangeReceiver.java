package com.garrobex.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.Logger;

public class ProfileUnifiedChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Other actions are ignored.
        if ("com.garrobex.hybridagent.CROSS_PROFILE_STATE_CHANGED".equals(action)) {
            Logger.info("ProfilePolicy", "ProfileUnifiedChangeReceiver, cross-profile state changed");
            try {
                // Clear the cached state, then query again to refill it; the returned value is
                // unused.
                ProfileManager.resetCrossProfileState();
                ProfileManager.isCrossProfileEnabled(context);
            } catch (Exception e) {
                // Failures are logged, not rethrown.
                Logger.warn("ProfilePolicy", e, "onReceive: can't communicate with profile manager, signature mismatch?");
            }
        }
    }
}
