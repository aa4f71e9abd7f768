/*
 * Opens a FolderSyncDialog for one folder, using an account id, folder URI and profile id passed
 * as intent extras. The static factories build those extras and set the PIM_FOLDER_DEMAND_SYNC
 * action, which onCreate requires before showing the dialog. The dialog's default day count is the
 * account's sync window, and folder extras are passed along only for filing launches.
 */
package com.garrobex.hub.folders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import app.account.AccountUtilities;
import app.bootstrap.IntentExtrasUtils;
import app.folders.query.FolderSyncDialog;
import app.log.Logger;

import com.garrobex.hub.R;
import com.garrobex.profile.ProfileValue;

/**
 * Displays the on-demand sync UI to allow the user to configure and start an on-demand sync.
 */
public class FolderOnDemandSyncActivity extends AppCompatActivity {

    /**
     * Created in onCreate for each launch that has a non-null intent.
     */
    private FolderSyncDialog syncHelper;

    public static Intent createDemandSyncIntent(Context context, long accountId,
            String folderEntityUri, long profileId) {
        Intent intent = new Intent(context, FolderOnDemandSyncActivity.class);
        intent.putExtra("account_id", accountId);
        intent.putExtra("folder_entity_uri", folderEntityUri);
        intent.setAction("com.garrobex.intent.action.PIM_FOLDER_DEMAND_SYNC");
        intent.putExtra("com.garrobex.extras.profile.id", profileId);
        return intent;
    }

    public static Intent createFolderSyncIntent(Context context, PimFolder folder) {
        ProfileValue profileValue = folder.getProfile();
        // A folder without a profile is sent with profile id -1, the same default onCreate reads
        // when the extra is missing.
        long profileId = profileValue != null ? profileValue.serialNumber : -1;
        return createDemandSyncIntent(context,
                folder.getAccountId(),
                folder.getUri(),
                profileId);
    }

    public void cancelSync() {
        // Closes with RESULT_CANCELED so the caller sees that no sync was started.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        InputMethodManager imm = (InputMethodManager) getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // When an input method is accepting text, the soft keyboard is toggled before the dialog
        // opens.
        if (imm.isAcceptingText()) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }

        Intent inputIntent = getIntent();
        if (inputIntent != null) {
            String action = inputIntent.getAction();
            long accountId = inputIntent.getLongExtra("account_id", -1);
            String folderEntityUri = inputIntent.getStringExtra("folder_entity_uri");
            // The account id is -1 when the extra is missing, and it is passed to getSyncWindow
            // unchanged.
            int defaultDays = AccountUtilities.getSyncWindow(getApplicationContext(), accountId);
            long profileId = inputIntent.getLongExtra("com.garrobex.extras.profile.id", -1);
            syncHelper = new FolderSyncDialog();
            Bundle extras = null;
            // Folder extras are copied only for filing launches. In every other case the dialog
            // receives null extras.
            if (inputIntent.getBooleanExtra("is_for_filing", false)) {
                extras = new Bundle();
                IntentExtrasUtils.copyFolderExtras(inputIntent.getExtras(), extras);
            }
            // TextUtils.equals accepts a null action. Any action other than PIM_FOLDER_DEMAND_SYNC
            // shows no dialog.
            if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_FOLDER_DEMAND_SYNC")) {
                syncHelper.showDialog(getFragmentManager(), accountId,
                        getString(R.string.ondemand_sync),
                        folderEntityUri, defaultDays, profileId, extras);
            }
        } else {
            Logger.info("FolderOnDemandSyncActivity", "Received null Intent");
        }
    }

}
