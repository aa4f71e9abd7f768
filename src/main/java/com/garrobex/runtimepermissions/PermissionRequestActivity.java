/*
 * Runs one runtime-permission request from start to end. It loads a PermissionRequest from the
 * intent, either as a parcel that it registers with PermissionManager or by an existing id. The
 * permissions not yet granted go into pendingPermissions, which is passed to requestOrShowDialogs.
 * That method either shows a protection-override dialog, asks the system with request code 0, or
 * shows a rationale dialog. The system result and the dialog button and cancel callbacks update
 * permission states, shrink pendingPermissions and loop back. When nothing is left to do,
 * releaseRequest dispatches the request by requestId before finish.
 */
package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.garrobex.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

import res.Plurals;
import res.Strings;

public class PermissionRequestActivity extends Activity implements PermissionDialog.PermissionListener {
    private static final String TAG = "PermReqActivity";
    private static final String FRAGMENT_TAG = "permission_dialog";
    /**
     * -1 means no request has been loaded. Otherwise it holds the id from
     * PermissionManager.storeRequest or from the intent, and releaseRequest and onDestroy use it.
     */
    private int requestId = -1;
    private PermissionRequest request;
    /**
     * Permissions still to be handled in this activity; entries are removed once granted, blocked,
     * confirmed in a rationale, or left without a label after a denial. Whether it is empty
     * decides between looping again and finishing.
     */
    private List<RuntimePermission> pendingPermissions;
    /**
     * The list the currently shown dialog was built from; a positive click on the rationale dialog
     * passes it to handleRationaleConfirmed.
     */
    private List<RuntimePermission> dialogPermissions;
    /**
     * Set when a system result grants a permission or soft-denies one; createRationaleDialog uses
     * it to choose the wording and buttons that ask again.
     */
    private boolean permissionChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate() is called.");
        initFromIntent();
    }

    /**
     * Loads the request from the intent, either directly or by its id, and then asks for
     * the permissions that are not granted yet.
     */

    void initFromIntent() {
        Log.i(TAG, "handleOnCreate() is called.");
        Intent intent = getIntent();

        // request passed in the intent
        if (intent.getParcelableExtra("permissionRequest") != null) {
            request = intent.getParcelableExtra("permissionRequest");

            if ((request == null) || (request.getPendingIntent() == null)) {
                Log.e(TAG, "Expect valid permission request and pending intent");
                finish();
                return;
            }

            // Rebuilds the request with this activity as its context and registers it, so later
            // dispatch works by id just as for requests passed by id.
            request = new PermissionRequest.PermissionRequestBuilder(request).setContext(this).build();
            requestId = PermissionManager.storeRequest(request);

        } else {
            // request looked up by its id
            requestId = intent.getIntExtra("permissionRequestId", -1);

            if (requestId == -1) {
                Log.e(TAG, "started PermissionRequestActivity with no request ID");
                finish();
                return;
            }

            request = PermissionManager.getRequest(requestId);
            if (request == null) {
                Log.e(TAG, "no request found for request ID");
                finish();
                return;
            }

        }

        // Only ungranted permissions go forward; if every permission is already granted, the list
        // is empty and requestOrShowDialogs takes none of its branches.
        pendingPermissions = new ArrayList<>();
        for (RuntimePermission p : request.getPermissions()) {
            if (!p.isGranted()) {
                pendingPermissions.add(p);
            }
        }
        requestOrShowDialogs(pendingPermissions);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The lookup only happens once a request was loaded; if PermissionManager still returns
        // it, no completion was dispatched, so it is released here.
        PermissionRequest pendingRequest =
                request == null ? null : PermissionManager.getRequest(requestId);

        if (pendingRequest != null) {
            Log.e(TAG, "PermissionManager should have been notified request was complete before onDestroy()");
            releaseRequest();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        // Code 0 is the only code this activity passes to ActivityCompat.requestPermissions; other
        // codes go to the superclass.
        if(requestCode == 0) {

            Log.i(TAG, "Received response for permission request: " + requestCode);

            // The system can return empty arrays when the request interaction is interrupted; this
            // case is treated as the end of the request.
            if (permissions.length == 0) {
                releaseRequest();
                finish();
                return;
            }

            // critical permissions that were denied
            List<RuntimePermission> criticalDenials = new ArrayList<>();

            // Fast path when every grant succeeded: each returned name is looked up in the full
            // permission list and marked Granted, and the request ends without looking at
            // pendingPermissions.
            if (PermissionUtils.allGranted(grants)) {
                // mark the permissions as granted and release the request
                List<RuntimePermission> all = request.getPermissions();

                if (all != null) {
                    for (String s : permissions) {
                        RuntimePermission p = PermissionUtils.findPermission(all, s);
                        p.setState(RuntimePermission.PermissionState.Granted);
                    }
                } else {
                    Log.w(TAG, "Permission request has a null permissions list");
                }

                releaseRequest();

                finish();
                return;
            }

            // Set only when a critical permission is blocked and the request has dontAskAgain on;
            // showing the dialog also needs isShowSkullAndCrossbones.
            boolean showSkullAndCrossbones = false;

            // i walks grants in step with permissions and advances even for unknown names so the
            // two stay aligned; for names [A, B] with A unknown, B reads grants[1].
            int i = 0;
            boolean foundCritical = false;
            for (String s : permissions) {
                RuntimePermission p = PermissionUtils.findPermission(pendingPermissions, s);
                if (p == null) {
                    Log.w(TAG, "Ungranted permission not found for name: " + s);
                    ++i;
                    continue;
                }

                if (grants[i++] == PackageManager.PERMISSION_GRANTED) {
                    p.setState(RuntimePermission.PermissionState.Granted);

                    pendingPermissions.remove(p);
                    permissionChanged = true;

                } else {
                    if (p.isCritical()) {
                        criticalDenials.add(p);
                        foundCritical = true;
                    }

                    // A denial also counts as blocked once this activity's rationale dialog has
                    // been shown for that permission, so a second denial after the rationale stops
                    // further asking.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, p.getPermissionName()) || p.isDialogShown()) {
                        // User checked off 'Never ask again' or 'Don't ask again'.
                        p.setState(RuntimePermission.PermissionState.Blocked);
                        pendingPermissions.remove(p);

                        if (p.isCritical() && request.isDontAskAgain()) {
                            showSkullAndCrossbones = true;
                        }
                    } else {
                        // A soft denial stays pending so the next round can show a rationale,
                        // unless there is no label to show.
                        p.setState(RuntimePermission.PermissionState.Denied);

                        // If rationale is empty, immediately dismiss since there's no way to educate the user
                        if ((p.getLabelResId() == 0) && (TextUtils.isEmpty(p.getLabel()))) {
                            pendingPermissions.remove(p);
                        }
                        permissionChanged = true;
                    }
                }
            }

            // we check to see if we have to show the skull and crossbones dialog
            if (showSkullAndCrossbones && request.isShowSkullAndCrossbones()) {
                showPermissionDialog(PermissionDialog.Type.SkullAndCrossbones, criticalDenials);

            } else if (pendingPermissions.size() > 0) {
                requestOrShowDialogs(pendingPermissions);

            } else {
                //we might still have requested permission denied with "Don't ask again" option checked. We still have to show
                //the skull and cross bones if it was critical.
                if (foundCritical && request.isDontAskAgain() && request.isShowSkullAndCrossbones()) {
                    showPermissionDialog(PermissionDialog.Type.SkullAndCrossbones, criticalDenials);

                } else {
                    releaseRequest();

                    finish();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode,permissions,grants);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setVisible(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ProfileManager.isCrossProfileEnabled(this);
    }

    /**
     * Hands the request id to PermissionManager.dispatchPendingRequest; completion paths call it
     * before finish(), and onDestroy calls it again only if getRequest still finds the request.
     */
    void releaseRequest() {
        PermissionManager.dispatchPendingRequest(requestId);
    }

    // setup the permission dialog based on dialog type.
    private void showPermissionDialog(PermissionDialog.Type type, List<RuntimePermission> pendingDialogShowPermissions) {
        Log.i(TAG, "showPermissionDialog: " + type + " " + pendingDialogShowPermissions);
        // Kept so that onButtonClicked can hand the same list to handleRationaleConfirmed.
        this.dialogPermissions = pendingDialogShowPermissions;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Removes any existing fragment under the shared tag in the same transaction, so at most
        // one permission dialog is shown at a time.
        Fragment prev = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment newFragment;

        switch (type) {
            case Rationale:
                newFragment = createRationaleDialog(pendingDialogShowPermissions);
                break;

            case SkullAndCrossbones:
                newFragment = createSkullAndCrossbonesDialog();
                break;

            case ProtectionOverride:
                // Only the first override permission's label is shown; applyOverrideDecision
                // likewise acts on just one override permission.
                newFragment = createPermissionOverrideDialog(dialogPermissions.get(0));
                break;

            default:
                // Unknown types return before show(), so the transaction is never committed.
                return;
        }

        newFragment.show(ft, FRAGMENT_TAG);
    }

    private PermissionDialog createRationaleDialog(List<RuntimePermission> dialogPermissions) {
        PermissionDialog newFragment = PermissionDialog.newInstance(PermissionDialog.Type.Rationale);
        boolean validLearnMore = false;
        int messageResId;
        int positiveBtnStrId = 0;
        int negativeBtnStrId = android.R.string.ok;
        String message = null;
        boolean shouldLearnMore = request.isShowLearnMore();

        // The Learn more link is offered only if at least one permission in the dialog has a
        // label, from either a resource id or a string.
        for (RuntimePermission p : dialogPermissions) {
            if ((p.getLabelResId() != 0) || (!TextUtils.isEmpty(p.getLabel()))) {
                validLearnMore = true;
                break;
            }
        }

        newFragment.setShowLearnMore(validLearnMore);

        int cnt = dialogPermissions.size();
        boolean singleSystem = false;
        boolean hasCritical = false;

        // Marks every permission in the dialog as shown. requestOrShowDialogs then won't offer it
        // a rationale again, and a later denial of it is treated as blocked.
        for (RuntimePermission p : dialogPermissions) {
            p.setDialogShown(true);

            if (p.isCritical()) {
                hasCritical = true;
            }

            if (cnt == 1) {
                singleSystem = p.isSystem();
            }
        }

        // Resource id of the app's label, formatted into the messages that take the app name.
        int appName = getApplicationInfo().labelRes;

        // Four cases in order: Learn more, dontAskAgain, a changed permission, and a plain
        // message; critical permissions pick the critical wording within each case. For example,
        // with two permissions and Learn more on, the plural form for 2 is chosen and the app name
        // is formatted into it.
        if (shouldLearnMore) {
            if (hasCritical) {
                messageResId = Plurals.criticalRationalesPlural;
                message = getResources().getQuantityString(messageResId, dialogPermissions.size());
            } else {
                messageResId = Plurals.rationalesPlural;
                message = getResources().getQuantityString(messageResId, dialogPermissions.size());
            }

            message = String.format(message, getString(appName));

            // If there is only one permission and that permission has a valid "Label",
            // hides the "Learn more" link, show the rationale for that permission as a piggyback string on the dialog
            if (dialogPermissions.size() == 1) {
                RuntimePermission p = dialogPermissions.get(0);
                if (p != null) {
                    String rationale = null;
                    if (p.getLabelResId() != 0) {
                        rationale = getString(p.getLabelResId());
                    } else {
                        rationale = p.getLabel();
                    }

                    if (!TextUtils.isEmpty(rationale)) {
                        newFragment.setShowLearnMore(false);
                        newFragment.setInlineRationale(rationale);
                    }
                }
            }
        } else if (request.isDontAskAgain()) {
            if (permissionChanged && hasCritical) {
                messageResId = Plurals.criticalRationaleAskPlural;
                message = String.format(getResources().getQuantityString(messageResId, dialogPermissions.size()), getString(appName));
                positiveBtnStrId = Strings.positiveButton;
                negativeBtnStrId = Strings.negativeRationaleButton;
            } else if (permissionChanged) {
                messageResId = Plurals.rationaleAskPlural;
                message = String.format(getResources().getQuantityString(messageResId, dialogPermissions.size()), getString(appName));
                positiveBtnStrId = android.R.string.ok;
                negativeBtnStrId = Strings.negativeRationaleButton;
            } else if (hasCritical) {
                message = String.format(getString(Strings.criticalRationaleMessage), getString(appName));
                // In both non-changed dontAskAgain cases the positive id stays 0 and only the OK
                // button id is set.
                positiveBtnStrId = 0;
                negativeBtnStrId = android.R.string.ok;
            } else {
                message = String.format(getString(Strings.rationaleMessage), getString(appName));
                positiveBtnStrId = 0;
                negativeBtnStrId = android.R.string.ok;
            }
        } else if (permissionChanged) {
            // This branch passes the quantity string without formatting in the app name.
            messageResId = hasCritical ? Plurals.criticalRationalePlural : Plurals.rationalePlural;
            message = getResources().getQuantityString(messageResId, dialogPermissions.size());
            positiveBtnStrId = android.R.string.ok;
            negativeBtnStrId = Strings.negativeRationaleButton;
        } else {
            // A single system permission takes priority over the critical wording.
            message = singleSystem ? getString(Strings.singleRationaleMessage) :
                    hasCritical ? getString(Strings.criticalMessage) : getString(Strings.message);
        }

        newFragment.setMessage(message);
        newFragment.setPositiveButtonStringId(positiveBtnStrId);
        newFragment.setNegativeButtonStringId(negativeBtnStrId);
        return newFragment;
    }

    private PermissionDialog createSkullAndCrossbonesDialog() {
        // Used after a critical permission is blocked; in onButtonClicked, positive closes the
        // request and negative opens the app settings.
        PermissionDialog newFragment = PermissionDialog.newInstance(PermissionDialog.Type.SkullAndCrossbones);

        int appName = getApplicationInfo().labelRes;

        newFragment.setShowLearnMore(false);
        String message = String.format(getString(Strings.skullMessage), getString(appName));
        int positiveStrId = Strings.positiveButton;
        int strId= Strings.negativeSkullButton;
        newFragment.setMessage(message);
        newFragment.setPositiveButtonStringId(positiveStrId);
        newFragment.setNegativeButtonStringId(strId);
        return newFragment;
    }

    private PermissionDialog createPermissionOverrideDialog(RuntimePermission p) {
        PermissionDialog newFragment = PermissionDialog.newInstance(PermissionDialog.Type.ProtectionOverride);
        // The don't-ask-again checkbox state is read back in onButtonClicked and turned into the
        // saveChoice argument of applyOverrideDecision.
        newFragment.setShowDontAskAgain(true);

        String message;
        if (p.getLabelResId() != 0) {
            message = getString(p.getLabelResId());
        } else {
            message = p.getLabel();
        }

        int positiveStrId = Strings.positiveOverrideButton;
        int negativeStrId = Strings.negativeOverrideButton;

        newFragment.setShowLearnMore(false);
        newFragment.setMessage(message);
        newFragment.setPositiveButtonStringId(positiveStrId);
        newFragment.setNegativeButtonStringId(negativeStrId);

        return newFragment;
    }

    private void openLearnMore() {
        Log.i(TAG, "startLearnMoreActivity");
        ArrayList<String> rationaleText = new ArrayList<>();
        ArrayList<LearnMoreActivity.RationaleIcon> rationaleIcons = new ArrayList<>(rationaleText.size());

        // Walks the whole request rather than pendingPermissions, so blocked permissions with
        // labels are listed too. Permissions without a label are skipped before both lists are
        // appended, keeping text and icon indexes aligned.
        for (RuntimePermission p : request.getPermissions()) {
            // do not add granted permissions to the list
            if (p.isGranted()) {
                continue;
            }

            if (p.getLabelResId() != 0) {
                rationaleText.add(getString(p.getLabelResId()));
            }
            else if (!TextUtils.isEmpty(p.getLabel())){
                rationaleText.add(p.getLabel());
            }
            else{
                continue;
            }

            LearnMoreActivity.RationaleIcon icon = p.getLearnMoreInfo();
            rationaleIcons.add(icon);
        }
        Intent intent = LearnMoreActivity.createIntent(this, rationaleText, rationaleIcons);
        startActivity(intent, null);
    }

    @Override
    public void onCancelled(DialogInterface dialog) {
        Log.d(TAG, "onCancel() happened from the Dialog");
        // When more permissions are pending, the dialog list is cleared and the loop continues;
        // otherwise the request is released and the activity finishes.
        if (pendingPermissions.size() > 0) {
            dialogPermissions = null;
            dialog.dismiss();
            requestOrShowDialogs(pendingPermissions);
        } else {
            Log.d(TAG, "finish() the activity");
            dialog.dismiss();

            releaseRequest();
            finish();
        }
    }

    @Override
    public void onLearnMoreClicked() {
        openLearnMore();
    }

    /**
     * Required to handle from the dialog fragment the 'positive' or 'negative' button clicked.
     */
    @Override
    public void onButtonClicked(DialogInterface dialog, int which, PermissionDialog permissionDialog) {
        // Rationale and warning clicks fall through to dialog.cancel(). Override clicks return
        // early because applyOverrideDecision already moves on or finishes. A negative click on a
        // rationale dialog only cancels.
        PermissionDialog.Type dialogType = permissionDialog.getType();
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                Log.d(TAG, "positive button pressed");

                if (dialogType == PermissionDialog.Type.Rationale) {
                    handleRationaleConfirmed(dialogPermissions);

                } else if (dialogType == PermissionDialog.Type.SkullAndCrossbones) {
                    closeAfterWarning();

                } else if (dialogType == PermissionDialog.Type.ProtectionOverride) {
                    // The value passed on is the inverse of the dialog's don't-ask-again checkbox.
                    boolean askAgain = !permissionDialog.getDontAskAgain();
                    applyOverrideDecision(true, askAgain);
                    return;
                }
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                Log.d(TAG, "negative button pressed");

                if (dialogType == PermissionDialog.Type.SkullAndCrossbones) {
                    openAppSettings();

                } else if (dialogType == PermissionDialog.Type.ProtectionOverride) {
                    boolean askAgain = !permissionDialog.getDontAskAgain();
                    applyOverrideDecision(false, askAgain);
                    return;
                }
                break;

            default:
                Log.d(TAG, "unknown button pressed");
                break;
        }
        Log.d(TAG, "dialog.cancel()");
        dialog.cancel();
    }


    private void applyOverrideDecision(boolean override, boolean saveChoice) {
        // Only the first pending override permission is handled; the immediate break after
        // remove() ends the for-each before the iterator can notice the change.
        for (RuntimePermission r : pendingPermissions) {
            if (!r.isProtectionOverride()) {
                continue;
            }

            if (override) {
                // Stores the grant through PermissionManager, passing on the saveChoice flag,
                // before marking the permission Granted here.
                PermissionManager.saveGrant(this, r.getPermissionName(), true, saveChoice);
                r.setState(RuntimePermission.PermissionState.Granted);

                pendingPermissions.remove(r);
            } else {
                PermissionManager.saveGrant(this, r.getPermissionName(), false, saveChoice);
            }
            break;
        }

        // After an override, remaining permissions get another round; a rejected override or an
        // empty list ends the request.
        if (override && pendingPermissions.size() != 0) {
            requestOrShowDialogs(pendingPermissions);
        } else {
            releaseRequest();
            finish();
        }
    }

    /**
     * Sorts the pending permissions into three groups. Override permissions always go to their own
     * group. Permissions that need a rationale go to the dialog group, which needs no earlier
     * dialog plus either the system allowing a rationale with a label present or the request
     * enabling Learn more. Any other permission that is not blocked goes to the system request.
     */
    protected void requestOrShowDialogs(List<RuntimePermission> pendingPermissions) {

        List<RuntimePermission> pendingRequestPermissions = new ArrayList<>();
        List<RuntimePermission> pendingDialogShowPermissions = new ArrayList<>();
        List<RuntimePermission> pendingOverrideDialogShowPermissions = new ArrayList<>();

        for (RuntimePermission p : pendingPermissions) {
            boolean needDialog = (ActivityCompat.shouldShowRequestPermissionRationale(this, p.getPermissionName())
                    && !p.isDialogShown()
                    && ((p.getLabelResId() != 0) || (!TextUtils.isEmpty(p.getLabel()))))
                    || (!p.isDialogShown() && request.isShowLearnMore());

            if (p.isProtectionOverride()) {
                pendingOverrideDialogShowPermissions.add(p);
                continue;
            }

            if (needDialog) {
                Log.i(TAG, "showRationale true for: " + p);
                pendingDialogShowPermissions.add(p);

            } else if (p.getState() != RuntimePermission.PermissionState.Blocked) {
                pendingRequestPermissions.add(p);
            }
        }

        // Override dialogs come first. A system request then takes the rationale group along with
        // it, so the rationale dialog is shown only when nothing else needs requesting.
        if (pendingOverrideDialogShowPermissions.size() > 0) {
            showPermissionDialog(PermissionDialog.Type.ProtectionOverride, pendingOverrideDialogShowPermissions);

        } else if (pendingRequestPermissions.size() > 0) {
            if (pendingDialogShowPermissions.size() > 0) {
                pendingRequestPermissions.addAll(pendingDialogShowPermissions);
            }

            String[] permissionsArray = PermissionUtils.toPermissionNames(pendingRequestPermissions);
            // Request code 0 is what onRequestPermissionsResult checks for.
            ActivityCompat.requestPermissions(this, permissionsArray, 0);

        } else if (pendingDialogShowPermissions.size() > 0) {
            showPermissionDialog(PermissionDialog.Type.Rationale, pendingDialogShowPermissions);
        }
    }

    private void handleRationaleConfirmed(List<RuntimePermission> pendingRequest) {
        Log.d(TAG, "Positive button pressed");
        // With dontAskAgain on, confirming a dialog that holds a critical permission ends the
        // whole request. Otherwise the confirmed permissions leave pendingPermissions, so the
        // cancel that follows does not ask for them again.
        if (request.isDontAskAgain()) {
            boolean hasCritical = false;
            for (RuntimePermission p : pendingRequest) {
                if (p.isCritical()) {
                    hasCritical = true;
                    break;
                }
            }

            if (hasCritical) {
                releaseRequest();
                finish();
            } else {
                for (RuntimePermission p : pendingRequest) {
                    pendingPermissions.remove(p);
                }
            }
        } else {
            for (RuntimePermission p : pendingRequest) {
                pendingPermissions.remove(p);
            }
        }
    }

    //Go to application settings for the app
    private void openAppSettings() {
        // Released before leaving for settings, so the request is dispatched even though the user
        // goes to another screen.
        releaseRequest();
        PermissionUtils.openAppSettings(Uri.fromParts("package", getApplication().getPackageName(), null), this);
        finish();
    }

    private void closeAfterWarning() {
        releaseRequest();
        finish();
    }
}
