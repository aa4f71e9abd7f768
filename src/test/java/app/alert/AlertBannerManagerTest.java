package app.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;

import com.garrobex.alert.AlertMessage;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** In-app alert banners: pending alerts are kept until a cancel for their source arrives. */
@RunWith(RobolectricTestRunner.class)
public class AlertBannerManagerTest {

    @Test
    public void cancelForAllAccountsDropsOnlyPerAccountAlerts() {
        Context context = RuntimeEnvironment.getApplication();
        AlertMessage syncStatus = AlertBannerManager.createAttentionAlert(context, "Folder sync paused");
        AlertMessage security = new AlertMessage.Builder(context).setMode(AlertMessage.AlertMode.ATTENTION)
                .setSource(AlertMessage.AlertSource.EMAIL_ACCOUNT_SECURITY).setMessage("Sign in again").build();
        AlertBannerManager.handleAlertIntent(context, new Intent().putExtra("alert", syncStatus));
        AlertBannerManager.handleAlertIntent(context, new Intent().putExtra("alert", security));
        assertEquals(2, pending(context).size());

        AlertMessage cancelAll = new AlertMessage.Builder(context).setMode(AlertMessage.AlertMode.CANCEL)
                .setSource(AlertMessage.AlertSource.EMAIL_ACCOUNT_ALL).build();
        AlertBannerManager.handleAlertIntent(context, new Intent().putExtra("alert", cancelAll));

        Set<String> left = pending(context);
        assertEquals(1, left.size());
        AlertMessage kept = AlertBannerManager.unmarshallAlert(left.iterator().next());
        assertEquals("Folder sync paused", kept.getMessage().toString());
        assertNotNull(AlertBannerManager.buildPredefinedAlert(context, kept));
    }

    private static Set<String> pending(Context context) {
        return context.getSharedPreferences("banner_controller_prefs", Context.MODE_PRIVATE)
                .getStringSet("pendingAlerts", new HashSet<>());
    }
}
