package com.garrobex.hub.ui.rules;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Looper;

import com.garrobex.hub.notifications.NotificationChannelHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A deleted rule's notification channel is deleted through the app's own receiver. */
@RunWith(RobolectricTestRunner.class)
public class DeleteNotificationChannelReceiverTest {

    @Test
    public void theDeletedRulesChannelIsGone() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        String channel = NotificationChannelHelper.getCustomAlertChannelId(app, 7, 2);
        manager.createNotificationChannel(new NotificationChannel(channel, "From Bob", NotificationManager.IMPORTANCE_DEFAULT));
        assertNotNull(manager.getNotificationChannel(channel));

        // as RulesAndAlertsListActivity's and RuleActivity's delete tasks send it
        DeleteNotificationChannelReceiver.sendDeleteIntent(app, new RuleKey(7, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(manager.getNotificationChannel(channel));
    }
}
