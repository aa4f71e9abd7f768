package app.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.garrobex.hub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The delete prompt: where to delete, "always", and the delete-on preference it saves. */
@RunWith(RobolectricTestRunner.class)
public class DeleteDialogsTest {

    public static class Host extends Activity implements DeleteDialogs.DeleteDialogHost {
        boolean always;
        int button;
        boolean dismissed;

        @Override
        public void onConfirm(boolean alwaysDelete, int deleteOnType) {
            always = alwaysDelete;
            button = deleteOnType;
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onDelete(boolean fromUndoBar) {
        }

        @Override
        public void onPromptDismissed() {
            dismissed = true;
        }
    }

    @Test
    public void promptHandsTheChosenPlaceToTheHostAndSavesAlways() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        DeleteDialogs.showPromptDialog(host);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.chb_always_perform_this_action)).setChecked(true);
        dialog.findViewById(R.id.btn_delete_from_hub_and_server).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(host.always);
        assertEquals(R.id.btn_delete_from_hub_and_server, host.button);
        assertTrue(host.dismissed);

        DeleteDialogs.saveDeleteOnMode(host, DeleteDialogs.DeleteOnMode.HUB_AND_SERVER);
        String saved = PreferenceManager.getDefaultSharedPreferences(host)
                .getString(host.getString(R.string.pref_key_delete_on), null);
        assertEquals(DeleteDialogs.DeleteOnMode.HUB_AND_SERVER, DeleteDialogs.getDeleteOnMode(host, saved));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host)
                .getBoolean(host.getString(R.string.pref_key_del_mess_confirm), true));
        assertEquals(DeleteDialogs.DeleteOnMode.PROMPT, DeleteDialogs.getDeleteOnMode(host, "unknown"));
    }

    @Test
    public void priorDialogCountsItemsAndContinuesWithItsArguments() {
        PriorHost host = Robolectric.buildActivity(PriorHost.class).setup().get();
        Bundle args = new Bundle();
        args.putString("uri", "content://x/1");
        DeleteDialogs.showPriorDialog(host, R.string.delete_explanation, DeleteDialogs.PriorAction.MARK_READ_PRIOR, 3, args);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("3 earlier items will be marked as read.",
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("content://x/1", host.arguments.getString("uri"));
    }

    @Test
    public void priorDeleteDialogKeepsItsTextWhenTheScreenIsRestored() {
        org.robolectric.android.controller.ActivityController<PriorHost> controller =
                Robolectric.buildActivity(PriorHost.class).setup();
        DeleteDialogs.showPriorDialog(controller.get(), R.string.delete_prior_message, DeleteDialogs.PriorAction.DELETE_PRIOR, 3, new Bundle());
        ShadowLooper.idleMainLooper();
        // the process ends behind the screen, which the device then restores from its saved state
        Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved);
        Robolectric.buildActivity(PriorHost.class).setup(saved);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete 3 prior items?", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
        assertEquals(controller.get().getString(R.string.delete_prior_message),
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
    }

    public static class PriorHost extends Activity implements DeleteDialogs.PriorDialogHost {
        Bundle arguments;

        @Override
        public void onContinue(Bundle arguments) {
            this.arguments = arguments;
        }

        @Override
        public void onPromptDismissed() {
        }
    }
}
