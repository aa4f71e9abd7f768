/*
 * Turns a tap on an alert into a launch of the intent it was built with. Taps decide between
 * activity and service by asking the package manager. A "targetProfile" extra chooses whether the
 * launch goes through ProfileManager or the local context. Shown and removed events are ignored.
 */
package app.alerts;

import android.content.Context;
import android.content.Intent;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.widget.alertview.Alert;
import com.garrobex.widget.alertview.AlertListener;

import app.log.NotificationHelper;

public class TapIntentListener implements AlertListener {
	private Intent intent;
	private Context context;

	public TapIntentListener(Intent intent, Context context) {
		this.intent = intent;
		this.context = context;
	}

	@Override
	public void onAlertShown(Alert alert) {
	}

	@Override
	public void onAlertEvent(Alert alert, AlertListener.AlertEvent alertEvent) {
		if (alertEvent == AlertListener.AlertEvent.TAP) {
			// true: the intent resolves to an activity, false: to a service, null: to neither
			Boolean isActivity = null;

			// The activity check runs first, so an intent that matches both an activity and a
			// service is started as an activity. An intent that matches neither is dropped without
			// any launch.
			if (context.getPackageManager().resolveActivity(this.intent, 0) != null) {
				isActivity = Boolean.valueOf(true);
			} else if (context.getPackageManager().resolveService(this.intent, 0) != null) {
				isActivity = Boolean.valueOf(false);
			}

			if (isActivity != null) {
				// With the default of -1, a missing extra takes the local branch. Any value from 0
				// up counts as a profile, so 0 starts the intent on profile 0.
				long targetProfile = this.intent.getLongExtra("targetProfile", -1L);

				if (targetProfile > -1) {
					ProfileValue profile = ProfileValue.of(targetProfile);
					if (isActivity) {
						// FLAG_ACTIVITY_NEW_TASK is needed because the context may not
						// be an activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ProfileManager.startActivity(context, profile, this.intent);
					} else {
						ProfileManager.startForegroundService(context, profile, this.intent);
					}
				} else if (isActivity) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(this.intent);
				} else {
					// Services started in the local profile go through NotificationHelper rather
					// than context directly. Services sent to another profile use
					// ProfileManager.startForegroundService instead.
					NotificationHelper.startForegroundServiceSafely(context, this.intent);
				}
			}
		}

	}

	@Override
	public void onAlertRemoved(Alert alert, RemovalReason removalReason) {
	}
}
