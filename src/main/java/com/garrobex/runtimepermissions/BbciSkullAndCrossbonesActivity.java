/*
 * Shows the skull-and-crossbones permission dialog for the infrastructure package and turns the
 * user's answer into an exit from the whole task. onCreate looks up that package's label, formats
 * it into the message resource and shows a PermissionDialog. Because this activity is the dialog's
 * PermissionListener, button presses come back to onButtonClicked. The positive button just ends
 * the task, while the negative one first opens the package's settings screen and then ends it.
 * Leaving the activity through onUserLeaveHint also ends the task.
 */
package com.garrobex.runtimepermissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.permission.PermissionCodes;

/**
 * An internal activity for displaying the "Skull and Crossbones" permissions
 * dialog for the infrastructure package.
 */

public class BbciSkullAndCrossbonesActivity extends Activity implements
        PermissionDialog.PermissionListener {
    private static final String TAG = "BbciSkAndCrAct";

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void finishTask() {
        // finishAndRemoveTask needs API 21, hence the TargetApi mark; it also drops the task from
        // the recent-apps list, so the user cannot come back to this dialog from there.
        finishAndRemoveTask();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openAppInfoAndFinish() {
        Uri packageUri = Uri.parse("package:com.garrobex.infrastructure");
        PermissionUtils.openAppSettings(packageUri, this);
        finishTask();
    }

    @Override
    public void onButtonClicked(DialogInterface dialog, int which, PermissionDialog permissionDialog) {
        switch(which) {
            case DialogInterface.BUTTON_POSITIVE:
                Log.d(TAG, "positive button pressed");
                finishTask();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                Log.d(TAG, "negative button pressed");
                openAppInfoAndFinish();
                break;
            default:
                Log.d(TAG, "unknown button pressed");
                break;
        }
        Log.d(TAG, "dialog.cancel()");

        // Runs after every button, including unknown ones; cancelling fires
        // PermissionDialog.onCancel, which calls onCancelled below, a no-op here.
        dialog.cancel();
    }

    @Override
    public void onCancelled(DialogInterface dialog) {
        // nothing to do
    }

    @Override
    public void onLearnMoreClicked() {
        // nothing to do
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // An existing dialog fragment under the same tag is removed in the same transaction, so
        // only one copy of the dialog is shown.
        Fragment prev = getFragmentManager().findFragmentByTag("permission_dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);

        PermissionDialog permissionDialog = PermissionDialog.newInstance(PermissionDialog.Type.SkullAndCrossbones);

        String appLabel;
        String message;
        PackageManager pm = getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo("com.garrobex.infrastructure", PackageManager.GET_META_DATA);
            appLabel = String.valueOf(pm.getApplicationLabel(ai));
        } catch (PackageManager.NameNotFoundException e) {
            // Used when the infrastructure package is not installed, so the message still has a
            // label to format in.
            appLabel = "Platform Host";
        }
        message = getString(PermissionCodes.skull_and_crossbones_message);
        int positiveButtonResourceId = PermissionCodes.skull_and_crossbones_positive_button;
        int negativeButtonResourceId = PermissionCodes.skull_and_crossbones_negative_button;
        permissionDialog.setMessage(String.format(message, appLabel));
        permissionDialog.setPositiveButtonStringId(positiveButtonResourceId);
        permissionDialog.setNegativeButtonStringId(negativeButtonResourceId);
        permissionDialog.show(ft, "permission_dialog");
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onUserLeaveHint() {
        // Pressing Home or switching to another app ends the task too, so the dialog never waits
        // in the background.
        finishTask();
    }
}
