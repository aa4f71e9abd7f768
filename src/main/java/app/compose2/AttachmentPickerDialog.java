/*
 * Shows a bottom sheet of attachment sources and starts the matching picker from the parent
 * activity with the caller's requestCode, so results return to that activity rather than to this
 * fragment. Options are built in onCreate, and each sheet item id is the option's list index,
 * which the click handler uses to find the option. The camera option may first need a permission.
 * A tap asks ConciergeManager to check it asynchronously, and a broadcast receiver registered in
 * onResume reacts to the grant broadcast by closing or by starting a PermissionManager request.
 * That request's callbacks either launch the camera or close the dialog. The instance is retained
 * across configuration changes, and requestCode is also saved in the instance state.
 */
package app.compose2;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.Toast;

import permissions.PermissionCallback;
import androidx.core.content.FileProvider;
import app.log.Logger;
import app.log.PendingIntentFlags;
import app.permission.PermissionRequester;
import app.resources.SheetThemes;
import app.resources.StatusIcons;
import app.resources.StringIds;
import app.theme.ThemeManager;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.concierge.ConciergeManager;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.runtimepermissions.PermissionManager;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.RuntimePermission;
import com.garrobex.widget.bottomsheet.BottomSheet;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@Deprecated
public class AttachmentPickerDialog extends DialogFragment implements PermissionCallback {

    /**
     * Built once from ConciergeContract table entries at index 7 and storage group 0, and marked
     * critical and non-system. Both the status check and the runtime request use this one
     * permission.
     */
    private static final RuntimePermission cameraPermission;
    /**
     * Set in onCreate from the current grant and again by onPermissionGranted. While it is false,
     * onResume registers the receiver and a camera tap asks for the permission first.
     */
    private boolean permissionGranted = false;
    private static final ArrayList<RuntimePermission> permissionList;

    static {
        cameraPermission = new RuntimePermission.RuntimePermissionBuilder(ConciergeContract.permissions[7])
                .setCritical(true)
                .setSystem(false)
                .setLabelResId(ConciergeContract.permissionCodes[7])
                .setLearnMoreInfo(ConciergeContract.storagePermissionGroups[0]).build();

        // Single-element list form of cameraPermission, used by PermissionRequester.isAllowed in
        // onCreate.
        permissionList = new ArrayList<RuntimePermission>(){
            {
                add(cameraPermission);
            }};
    }

    private static final String TAG = "AttachmentDisambigFrag";
    /**
     * Bundle key for requestCode, written in onSaveInstanceState and read in onCreate.
     */
    private static final String ATTACHMENT_INTENT_EXTRA_REQUESTID = "PickerActivityRequestID";

    /**
     * One sheet entry. type selects the intent built in onClick: 4 contacts, 5 camera, 6 profile
     * attachment view, and any other value a GET_CONTENT picker filtered by mimeType.
     */
    private class AttachmentOption {
        private final int type;
        private final int titleResId;
        private final int iconResId;
        private final String mimeType;

        private AttachmentOption(int type, int titleResId, int iconResId, String mimeType) {
            this.type = type;
            this.titleResId = titleResId;
            this.iconResId = iconResId;
            this.mimeType = mimeType;
        }
    }

    /**
     * Set by newInstance, restored from saved state, and passed to every startActivityForResult so
     * the parent activity can match the result.
     */
    private int requestCode;
    private ArrayList<AttachmentOption> attachmentOptions;

    private Activity parentActivity = null;
    /**
     * Non-null only while registered with parentActivity; unregisterResultReceiver clears it.
     */
    private BroadcastReceiver resultReceiver = null;

    private void launchCamera() {
        try {

            if (parentActivity == null) {
                Logger.debug(TAG, "parent activity is null");
                showErrorToast();
                return;
            }
            // Store the captured image in private storage (not visible for gallery apps)
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // createTempFile below adds a generated part between this prefix and the .jpg suffix,
            // so two captures in the same second still get distinct files.
            String imageFileName = "Camera_IMG_" + timeStamp;

            // mkdir creates only this last level, which is enough because getFilesDir() returns an
            // existing directory.
            File folder = new File(parentActivity.getFilesDir(), "images/");

            if (!folder.exists()) {
                boolean created = folder.mkdir();
                if (!created) {
                    Logger.debug(TAG, "images cache folder not created");
                    showErrorToast();
                    return;
                }
            }

            File imageStorage = File.createTempFile(imageFileName, ".jpg", folder);
            // The content URI comes from the FileProvider authority string resource. The file must
            // lie under a path that provider shares, or getUriForFile throws
            // IllegalArgumentException.
            Uri fileUri = FileProvider.getUriForFile(parentActivity, parentActivity.getString(com.garrobex.hub.R.string.file_provider_authority), imageStorage);

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra("tempImage", Uri.fromFile(imageStorage));
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Setting the URI as ClipData as well lets the read and write grant flags reach the
            // camera app for the EXTRA_OUTPUT URI.
            takePictureIntent.setClipData(ClipData.newRawUri(null, fileUri));

            // Pass the requestCode so the resulting data is forwarded to the parent activity.
            parentActivity.startActivityForResult(takePictureIntent, requestCode);
        } catch (IOException ioException) {
            // If the temp file cannot be created, the error toast is shown, the failure is logged
            // and no activity starts.
            showErrorToast();
            Logger.error(TAG, ioException, "Exception occured while invoking camera");
        }
    }

    private void closeDialog() {
        // Every close goes through here, so the receiver never outlives the sheet.
        unregisterResultReceiver();
        dismiss();
    }

    private void unregisterResultReceiver() {
        // A second call does nothing, and clearing the field lets onResume register again.
        if (resultReceiver != null) {
            parentActivity.unregisterReceiver(resultReceiver);
            resultReceiver = null;
        }
    }

    public static AttachmentPickerDialog newInstance(int requestCode) {
        final AttachmentPickerDialog attachmentPickerDialog = new AttachmentPickerDialog();
        // requestCode is held in a field rather than in fragment arguments; the retained instance
        // and onSaveInstanceState keep it.
        attachmentPickerDialog.requestCode = requestCode;
        return attachmentPickerDialog;
    }

    private void buildOptions() {
        // Option order fixes the sheet ids, because each option's list index is both its item id
        // and the onClick "which" value. Without a usable camera, the type 6 option sits at index
        // 5 instead of 6.
        attachmentOptions = new ArrayList<>();
        attachmentOptions.add(new AttachmentOption(0, StringIds.attachPicture, StatusIcons.picture, "image/*"));
        attachmentOptions.add(new AttachmentOption(1, StringIds.attachVideo, StatusIcons.video, "video/*"));
        attachmentOptions.add(new AttachmentOption(2, StringIds.attachAudio, StatusIcons.audio, "audio/*"));
        attachmentOptions.add(new AttachmentOption(3, StringIds.attachFile, StatusIcons.file, "*/*"));
        attachmentOptions.add(new AttachmentOption(4, StringIds.attachContact, StatusIcons.contact, "text/x-vcard"));

        if (parentActivity != null) {
            PackageManager pm = parentActivity.getPackageManager();
            if (pm != null) {
                boolean deviceHasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
                // The camera entry needs both the camera feature and an activity that resolves
                // ACTION_IMAGE_CAPTURE.
                boolean cameraAppInstalled = deviceHasCamera
                        && null != (new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(pm));
                if (deviceHasCamera && cameraAppInstalled) {
                    attachmentOptions.add(new AttachmentOption(5, StringIds.takePicture, StatusIcons.camera, ""));
                } else {
                    Logger.info(TAG, "No camera available on the device, ignoring from attachment options");
                }
            } else {
                Logger.debug(TAG, "Got null package manager");
            }
        } else {
            Logger.warn(TAG, "parent activity is null");
        }
        attachmentOptions.add(new AttachmentOption(6, StringIds.attachFromHub, StatusIcons.hub, "*/*"));
    }

    @Override
    public void onPermissionGranted(PermissionRequest request) {
        // Recording the grant stops onResume from registering the receiver again and lets later
        // camera taps launch directly.
        permissionGranted = true;
        launchCamera();
    }

    @Override
    public void onEssentialPermissionDenied(PermissionRequest request, RuntimePermission[] rt) {
        // Either kind of denial only closes the dialog; no camera launch follows.
        closeDialog();
    }

    @Override
    public void onOptionalPermissionDenied(PermissionRequest request, RuntimePermission[] rt) {
        closeDialog();
    }

    public void requestCameraPermission(Context context) {
        final Intent pendingResultIntent = new Intent();
        // The PendingIntent wraps an empty Intent with request code 0 and FLAG_UPDATE_CURRENT,
        // adjusted by PendingIntentFlags.withPendingIntentFlags. The check is started with the
        // application context.
        final PendingIntent pendingResult = PendingIntent.getBroadcast(context, 0, pendingResultIntent, PendingIntentFlags.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        ConciergeManager.getInstance().checkPermissionAsync(context.getApplicationContext(), pendingResult, cameraPermission);
    }

    public void requestPermissions(Context context, PermissionCallback callbackHandler) {
        ArrayList<RuntimePermission> requiredPermissions = new ArrayList<>(1);
        requiredPermissions.add(cameraPermission);
        // Asks for the camera permission alone, in a request that cannot be dismissed, with
        // callbacks going to callbackHandler.
        PermissionRequest runtimePermissionRequest = new PermissionRequest.PermissionRequestBuilder(context, requiredPermissions, callbackHandler)
                .setDismissible(false)
                .setDontAskAgain(false).build();

        try {
            PermissionManager.requestPermissions(runtimePermissionRequest);
        } catch (Exception e) {
            Logger.warn(TAG, "failed to request permission: %s", e.getMessage());
        } finally {
            // Because closeDialog runs in finally, the sheet closes and the receiver is dropped
            // whether the request started or threw.
            closeDialog();
        }

    }

    void showErrorToast() {
        // No toast is shown when the fragment has no activity.
        if (parentActivity != null) {
            Toast.makeText(parentActivity, parentActivity.getString(StringIds.attachmentError), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored here as well because a retained instance is re-attached to a new activity after a
        // configuration change without onCreate running again.
        parentActivity = activity;
    }

    @Override
    public void onDetach() {
        // Only on a configuration change. The receiver was registered with this activity and has
        // to be removed from it before onAttach replaces parentActivity. onResume on the new
        // activity registers it again while the permission is missing.
        if (parentActivity != null && parentActivity.isChangingConfigurations()) {
            unregisterResultReceiver();
        }
        super.onDetach();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling the sheet also drops the receiver.
        unregisterResultReceiver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parentActivity = getActivity();
        // Needs parentActivity, so it comes after the assignment above.
        permissionGranted = PermissionRequester.isAllowed(parentActivity, permissionList);
        if (savedInstanceState != null) {
            // Falls back to the current field value when the key is absent.
            requestCode = savedInstanceState.getInt(ATTACHMENT_INTENT_EXTRA_REQUESTID, requestCode);
        }
        // Built after parentActivity is set, since the camera entry depends on its PackageManager.
        buildOptions();
        // Retained so parentActivity, the options and the receiver field survive configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no activity, no dialog is created.
        if (parentActivity == null) {
            Logger.warn(TAG, "parent activity is null");
            return null;
        }
        ThemeManager themeManager = ThemeManager.getInstance(getActivity());
        final BottomSheet.Builder builder = new BottomSheet.Builder(parentActivity,
                themeManager.isLightFlavourActive(getActivity()) ?
                        SheetThemes.light : SheetThemes.dark)
                .setTitle(StringIds.attachDialogTitle);

        for (final AttachmentOption option : attachmentOptions) {
            // Item id is the option's index. AttachmentOption does not override equals, so indexOf
            // finds this exact instance and matches the loop position.
            builder.addItem(attachmentOptions.indexOf(option), option.iconResId, option.titleResId);
        }

        builder.setOnClickListener(new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                // which is the item id set above, that is, the list index.
                final AttachmentOption item = attachmentOptions.get(which);
                Intent intent = null;
                switch (item.type) {
                case 4:
                    intent = new Intent(Intent.ACTION_PICK,
                            ContactsContract.Contacts.CONTENT_URI);
                    // The contact pick allows several contacts and sets the return_vcards extra.
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    intent.putExtra("return_vcards", true);
                    break;
                case 6:
                    // Passes the current profile's serial number to an explicitly named activity.
                    ProfileValue activeProfile = ProfileManager.getCurrentProfile(parentActivity);
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.putExtra("com.garrobex.intent.extra.HUB_EXTRA_ATTACHMENT_VIEW_FROM_PROFILE",
                            activeProfile.serialNumber);
                    intent.setComponent(new ComponentName("com.garrobex.hub", "com.garrobex.hub.ui.HubAttachmentViewActivity"));
                    intent.addCategory("com.garrobex.hub.view_attachment");
                    break;
                case 5:
                    // From this infrastructure version on, the camera permission is checked asynchronously first
                    PackageManager pm = parentActivity.getPackageManager();
                    // The default equals the threshold below, so when the package is not found,
                    // permissionGranted alone decides.
                    int infraVersion = 113301149;
                    try {
                        PackageInfo appInfo = pm.getPackageInfo("com.garrobex.infrastructure", 0);
                        infraVersion = appInfo.versionCode;
                    } catch(PackageManager.NameNotFoundException nme) {
                        // keep the default version
                    }

                    // Both camera paths leave intent null, so the block after the switch starts
                    // nothing.
                    if (infraVersion >= 113301149 && !permissionGranted) {
                        requestCameraPermission(parentActivity);
                    } else {
                        launchCamera();
                    }
                    break;
                default:
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // Types 0 to 3 open a GET_CONTENT picker for openable content of the option's
                    // mimeType and allow several items.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    intent.setType(item.mimeType);
                    break;
                }

                if (intent != null) {
                    if (parentActivity != null) {
                        // Pass the requestCode so the resulting data is forwarded to the parent activity.
                        parentActivity.startActivityForResult(intent, requestCode);
                        // After a non-camera pick, the permission receiver is no longer needed.
                        unregisterResultReceiver();
                    } else {
                        Logger.warn(TAG, "parent activity is null");
                    }
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered once, and only while the permission is missing. closeDialog, cancelling and
        // non-camera picks unregister it.
        if (resultReceiver == null && !permissionGranted) {
            resultReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any code other than RESULT_CANCELED closes the sheet. RESULT_CANCELED starts
                    // a full permission request with this fragment as the callback.
                    int result = getResultCode();
                    Logger.info(TAG, "onReceive rc %d", result);

                    if (result != Activity.RESULT_CANCELED) {
                        closeDialog();
                    } else {
                        requestPermissions(context, AttachmentPickerDialog.this);
                    }
                }
            };

            IntentFilter filter = new IntentFilter("com.garrobex.infrastructure.SUFFICIENT_PERMISSIONS_GRANTED");
            // Registered with parentActivity as exported; unregisterResultReceiver removes it from
            // that same activity.
            parentActivity.registerReceiver(resultReceiver, filter, Context.RECEIVER_EXPORTED);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the read in onCreate.
        outState.putInt(ATTACHMENT_INTENT_EXTRA_REQUESTID, requestCode);
    }
}
