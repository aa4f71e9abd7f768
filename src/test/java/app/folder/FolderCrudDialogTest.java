package app.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.hub.R;
import com.garrobex.hub.calllog.CallDetailsActivityTest;
import com.garrobex.hub.folders.FolderCrudDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import provider.AccountContract;
import stubs.companion.Companion;

/** A new folder named like an existing one: the companion's answer names the folder. */
@RunWith(RobolectricTestRunner.class)
public class FolderCrudDialogTest {

    /** The new folder dialog of account Work's top level. */
    private static AlertDialog newFolder(Application app) {
        Companion.install(app);
        CallDetailsActivityTest.grantEssentialPermissions(app);
        ContentValues account = new ContentValues();
        account.put("display_name", "Work");
        account.put("type", "com.garrobex.email.unified");
        account.put("package_name", "com.garrobex.infrastructure");
        account.put("capabilities", 550829555712L);
        account.put("pim_type", 1);
        account.put("profile_id", 0);
        app.getContentResolver().insert(AccountContract.AccountValue.CONTENT_URI, account);
        Intent create = new Intent(app, FolderCrudDialogActivity.class)
                .setAction("com.garrobex.intent.action.PIM_FOLDER_ACTION_CREATE_FOLDER")
                .putExtra("account_id", 1L).putExtra("folder_id", -1L);
        Robolectric.buildActivity(FolderCrudDialogActivity.class, create).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Create stays off until the new folder has a name. */
    @Test
    public void createWaitsForAName() {
        AlertDialog dialog = newFolder(RuntimeEnvironment.getApplication());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.folder_name_field)).setText("Receipts");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void duplicateNameErrorNamesTheFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlertDialog dialog = newFolder(app);
        ((EditText) dialog.findViewById(R.id.folder_name_field)).setText("Archive");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the folder service answers through the reply it was handed, adding the name
        PendingIntent reply = shadowOf(app).getNextStartedService().getParcelableExtra("folder_crud_response");
        reply.send(app, 2, new Intent().putExtra("folder_name", "Archive"));
        shadowOf(Looper.getMainLooper()).idle();

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("A folder named \"Archive\" already exists.", message.getText().toString());
    }
}
