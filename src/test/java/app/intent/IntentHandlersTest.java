package app.intent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.garrobex.hub.folders.FolderOnDemandSyncActivity;
import com.garrobex.hub.ui.HubActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** HubIntentService's handlers: the default action opens the hub; Pin pins the folder and offers its sync. */
@RunWith(RobolectricTestRunner.class)
public class IntentHandlersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void defaultActionOpensTheHubInANewTask() {
        new DefaultIntentHandler(app).handleIntent(new Intent("HubDefaultIntentAction").putExtra("account_id", 7L));
        Intent hub = shadowOf(app).getNextStartedActivity();
        assertEquals(HubActivity.class.getName(), hub.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, hub.getFlags());
        assertEquals(7L, hub.getLongExtra("account_id", 0));
    }

    @Test
    public void pinGoesToTheSystemStateServiceAndOpensTheFolderSync() {
        Intent pin = new Intent("com.garrobex.action.Pin", Uri.parse("content://com.garrobex.message.provider/folder/3"))
                .putExtra("account_id", 2L);
        new PinIntentHandler(app).handleIntent(pin);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("com.garrobex.pim.providers.SystemStateIntentService", service.getComponent().getClassName());
        assertEquals("com.garrobex.action.Pin", service.getAction());
        Intent sync = shadowOf(app).getNextStartedActivity();
        assertEquals(FolderOnDemandSyncActivity.class.getName(), sync.getComponent().getClassName());
    }
}
