/*
 * Deletes a custom-alert notification channel, possibly in another profile. sendDeleteIntent
 * builds the channel id from a rule id and broadcasts an explicit intent to this receiver in the
 * profile given by the RuleKey, with a permission required. onReceive then deletes the named
 * channel there.
 */
package com.garrobex.hub.ui.rules;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.hub.notifications.NotificationChannelHelper;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

/**
 * BroadcastReceiver to allow cross profile deleting of a NotificationChannel
 */

public class DeleteNotificationChannelReceiver extends BroadcastReceiver {
    private static Intent createDeleteIntent(final Context context, final long dbId) {
        // The channel id is derived from the rule's database id by NotificationChannelHelper.
        String channelId = NotificationChannelHelper.getCustomAlertChannelId(context, dbId, 2);
        Intent intent = new Intent("com.garrobex.intent.action.DELETE_NOTIFICATION_CHANNEL");
        // Explicit class, so only this receiver gets the broadcast.
        intent.setClass(context, DeleteNotificationChannelReceiver.class);
        // The extra key is repeated verbatim in onReceive; both must change together.
        intent.putExtra("com.garrobex.intent.extra.CHANNEL_ID'", channelId);
        return intent;
    }

    static void sendDeleteIntent(final Context context, final RuleKey key) {
        final Intent intent = createDeleteIntent(context, key.getRuleId());
        // Sent to the profile named by the key's profileId, requiring the internal permission of
        // receivers.
        ProfileManager.sendBroadcastWithPermission(context, ProfileValue.of(key.getProfileId()), intent, "com.garrobex.pim.permission.INTERNAL");
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        // Broadcasts with any other action are ignored.
        if (!"com.garrobex.intent.action.DELETE_NOTIFICATION_CHANNEL".equals(intent.getAction())) {
            return;
        }

        // Without the channel id extra nothing is deleted.
        if (intent.hasExtra("com.garrobex.intent.extra.CHANNEL_ID'")) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.deleteNotificationChannel(intent.getStringExtra("com.garrobex.intent.extra.CHANNEL_ID'"));
            }
        }
    }
}
