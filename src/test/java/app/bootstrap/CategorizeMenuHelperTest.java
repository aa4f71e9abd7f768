package app.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.profile.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.companion.Companion;

/** "Categorize" is offered for messages of EWS accounts only, and goes to the hub's intent service. */
@RunWith(RobolectricTestRunner.class)
public class CategorizeMenuHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private RequestedItem message(long accountId, String subType) {
        ContentValues setting = new ContentValues();
        setting.put("account_key", accountId);
        setting.put("name", "AccountSubType");
        setting.put("value", subType);
        app.getContentResolver().insert(Uri.parse("content://com.garrobex.unified.account.provider/accountattribute"), setting);
        ContentValues row = new ContentValues();
        row.put("account_id", accountId);
        row.put("subject", "Budget");
        Uri uri = app.getContentResolver().insert(Uri.parse("content://com.garrobex.message.provider/message"), row);
        return new RequestedItem(uri, "vnd.android.cursor.item/vnd.bb.email-message", 0, accountId,
                ProfileManager.getCurrentProfile(app));
    }

    @Test
    public void ewsMessagesGetACategorizeItemForTheHubService() {
        Companion.install(app);
        RequestedItem ri = message(1, "com.garrobex.ews");
        MenuItemDetails item = CategorizeMenuHelper.createCategorizeItem(app, ri);
        Intent intent = item.getIntent();
        assertEquals("com.garrobex.intent.action.PIM_MESSAGE_ACTION_CATEGORIZE", intent.getAction());
        assertEquals("com.garrobex.hub.service.HubIntentService", intent.getComponent().getClassName());
        assertEquals(1L, intent.getLongExtra("account_id", -1));
        assertTrue(item.isStartAsService());

        assertNull(CategorizeMenuHelper.createCategorizeItem(app, message(2, "com.garrobex.gmail")));
    }
}
