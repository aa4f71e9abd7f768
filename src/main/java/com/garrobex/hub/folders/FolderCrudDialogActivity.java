/*
 * Hosts the dialog that creates, renames and deletes email folders, and keeps a PerspectiveManager
 * loading between onResume and onPause. When a finished change leaves no accounts, it opens the
 * hub's main screen with a display-alert action before closing.
 */
package com.garrobex.hub.folders;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import app.bootstrap.PermissionUtils;
import app.folder.FolderCrudDialog;
import app.folder.FolderDialogs;
import app.log.AccountUtils;

import com.garrobex.hub.perspective.PerspectiveManager;

/**
 * Activity that is the interface to manage create, rename and delete folders.
 */
public class FolderCrudDialogActivity extends FolderCrudDialog {

    private PerspectiveManager perspectiveManager;

    @Override
    public void finishWithSuccess() {

        // The hub activity is started before the superclass finishes the dialog.
        if (!AccountUtils.hasAccounts(this)) {
            Intent intent = new Intent();
            intent.setAction("com.garrobex.intent.action.PIM_MESSAGE_ACTION_DISPLAY_ALERT");
            intent.setComponent(new ComponentName("com.garrobex.hub",
                    "com.garrobex.hub.ui.HubActivity"));
            startActivity(intent);
        }
        super.finishWithSuccess();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The manager and the dialog settings are assigned before the permission check, so they
        // are already set when the activity finishes early.
        perspectiveManager = new PerspectiveManager(this, getLoaderManager());
        this.dialogs = new FolderDialogs();
        this.mimeType = "vnd.android.cursor.item/vnd.bb.email-folder";
        this.messageResId = 21;
        this.detailResId = 3885;
        if (!PermissionUtils.ensurePermissions(this)) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        perspectiveManager.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        perspectiveManager.start(getLoaderManager());
    }
}
