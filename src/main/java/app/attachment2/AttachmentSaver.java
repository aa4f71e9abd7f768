/*
 * Copies a message attachment to a location the user picks in the system create-document picker. A
 * save action calls startCreateDocument, which records the attachment URI in attachmentUri. It
 * then either launches the picker or, below Android R without write permission, requests that
 * permission and keeps the picker as an IntentSender. onActivityResult routes the picker result to
 * onSaveLocationPicked, which runs saveAttachment in a background AsyncTask behind a progress
 * dialog and shows an error dialog on failure. attachmentUri is the state shared across these
 * steps and is cleared after each save attempt or cancellation.
 */
package app.attachment2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.annotation.Nullable;

import com.garrobex.attachmentviews.ui.attachment.AttachmentController;
import com.garrobex.message.service.MessageAttachmentValue;

import app.attachment3.AttachmentUtils;
import app.intent2.IntentUtils;
import app.log.LogTag;
import app.log.Logger;
import app.log.PendingIntentFlags;

import attachmentres.AttachmentActions;
import attachmentres.StringRes;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.google.common.io.ByteStreams;

/**
 * Show a dialog that allows the user to specify the location to save an attachment.
 */
public class AttachmentSaver implements AttachmentController {
    private static final String TAG = LogTag.getTag();

    // Request code of the document picker
    private static final int ACTIVITY_REQUEST_FILE = 1;
    // Request code of the storage permission request
    private static final int ACTIVITY_REQUEST_PERMISSION = 2;

    /**
     * Host fragment; getActivity resolves through it on every call, so it yields null while the
     * fragment is detached.
     */
    private final Fragment fragment;
    /**
     * URI of the attachment being saved: set when a save starts or through setAttachmentUri, read
     * by saveAttachment, and null when no save is pending.
     */
    private String attachmentUri;
    /**
     * Picker launch held back until storage permission is granted; it is consumed and nulled once
     * sent.
     */
    private IntentSender pendingIntent;

    /**
     * Creates a new AttachmentSaver to show the "save location" dialog.
     */
    public AttachmentSaver(Fragment fragment) {
        this.fragment = fragment;
    }

    protected Activity getActivity() {
        return fragment.getActivity();
    }

    /**
     * Called when the save location is selected.
     *
     * @param resultCode specifies whether the location was successfully picked or if the picker
     *                   was cancelled, i.e. if the user picked a file or pressed back without
     *                   picking a file
     * @param resultData the user selected location
     */
    private void onSaveLocationPicked(final int resultCode, @Nullable final Intent resultData) {
        // A successful pick with no Intent is treated like a cancellation. An Intent whose getData
        // is null still starts the task: saveAttachment then throws FileNotFoundException, nothing
        // is deleted, and the error dialog is shown.
        if (resultCode == Activity.RESULT_OK && null != resultData) {
            new AsyncTask<Uri, Void, CharSequence>() {
                // Captured once when the task is created, so every callback below uses this same
                // Activity.
                private final Activity activity = getActivity();
                private ProgressDialog progressDialog;

                @Override
                protected CharSequence doInBackground(final Uri... datas) {
                    final Uri datUri = datas[0];

                    try {
                        // On success control falls through to return null, which tells
                        // onPostExecute there is no error to show.
                        saveAttachment(datUri);
                    } catch (final IOException ioe) {
                        Logger.error(TAG, ioe, "Failed to save attachment");

                        // alert user of generic file save failure
                        final CharSequence errorMsg = activity.getText(StringRes.SAVE_ERROR);

                        // If the attachment save failed and a file was created, delete the
                        // file.  If we failed to save the attachment, then the file is useless
                        if (datUri != null) {
                            try {
                                // A failed delete only logs a warning; the error message is still
                                // returned and shown.
                                DocumentsContract.deleteDocument(
                                        activity.getContentResolver(), datUri);
                            } catch (final FileNotFoundException e) {
                                Logger.warn(TAG,
                                        "Unable to delete document. File not found");
                            }
                        }

                        return errorMsg;
                    } finally {
                        // Runs on both success and failure, so a further save has to start again
                        // through startCreateDocument or setAttachmentUri.
                        attachmentUri = null;
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(final CharSequence errorMsg) {
                    // The dialog created in onPreExecute is dismissed before any error alert
                    // appears.
                    progressDialog.dismiss();
                    if (null != errorMsg) {
                        AlertDialog.Builder alertOnSaveError = new AlertDialog.Builder(activity);
                        alertOnSaveError.setMessage(errorMsg)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                }

                @Override
                protected void onPreExecute() {
                    // Indeterminate and non-cancelable, so the user cannot dismiss it while the
                    // copy runs.
                    progressDialog = ProgressDialog.show(activity, null, activity.getText(StringRes.SAVE_PROGRESS), true, false);
                }
            }.execute(resultData.getData());
        } else {
            // user decided to not save attachment and dismissed
            attachmentUri = null;
        }
    }

    private void startCreateDocument(MessageAttachmentValue attachment) {
        String attachmentUri = attachment.uri;
        // A null URI fails fast, before any state changes or the picker opens.
        if (null == attachmentUri) {
            throw new IllegalArgumentException("attachment data URI must not be null");
        }
        // store the attachment uri to be saved when the location is chosen
        this.attachmentUri = attachmentUri;

        // Show file dialog for attachment save.
        final Intent createIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        createIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // The picker's type filter is the attachment's MIME type, which may be null.
        createIntent.setType(attachment.mimeType);
        final String mimeType = attachment.mimeType;
        if (mimeType != null) {
            // Mutates the caller's attachment: its name gains an extension chosen from the MIME
            // type before it becomes the picker's suggested title.
            attachment.name = AttachmentUtils.addExtension(attachment.name, mimeType);
        }
        IntentUtils.putSanitizedExtra(createIntent, Intent.EXTRA_TITLE, attachment.name);
        // From Android R on, hasStoragePermission always returns true, so the picker opens
        // directly.
        if (hasStoragePermission()) {
            fragment.startActivityForResult(createIntent, ACTIVITY_REQUEST_FILE);
        } else {
            // The picker Intent is then wrapped in a PendingIntent with request code 1 and
            // FLAG_UPDATE_CURRENT, passed through withPendingIntentFlags. A second deferred save
            // therefore updates the same PendingIntent's extras instead of adding another.
            getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ACTIVITY_REQUEST_PERMISSION);
            // keep the picker intent to launch once the permission is granted
            pendingIntent = (PendingIntent.getActivity(getActivity(), 1, createIntent, PendingIntentFlags.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT))).getIntentSender();
        }
    }

    private boolean hasStoragePermission() {
        // Below R, the answer is the current WRITE_EXTERNAL_STORAGE grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        } else {
            return (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        }
    }


    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes this class issues return true, telling the caller the result was
        // consumed; any other code returns false.
        if (requestCode == ACTIVITY_REQUEST_FILE) {
            onSaveLocationPicked(resultCode, data);
            return true;
        } else if (requestCode == ACTIVITY_REQUEST_PERMISSION) {
            // The grant is checked again rather than read from resultCode.
            if (hasStoragePermission()) {
                if (pendingIntent != null) {
                    Logger.info(TAG, "WRITE_EXTERNAL_STORAGE permission granted, attempting " +
                            "to send pending intent");
                    try {
                        // Sent from the Activity under ACTIVITY_REQUEST_FILE, so when that result
                        // comes back through onActivityResult it goes to onSaveLocationPicked.
                        getActivity().startIntentSenderForResult(pendingIntent,
                                ACTIVITY_REQUEST_FILE, null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException e) {
                        Logger.warn(TAG, e, "Failed to startIntentSenderForResult.");
                    }
                    // Cleared even when sending failed, so a failed launch is not retried.
                    pendingIntent = null;
                } else {
                    Logger.info(TAG, "WRITE_EXTERNAL_STORAGE permission granted, but no pending" +
                            " intent to send");
                }

            } else {
                Logger.warn(TAG, "WRITE_EXTERNAL_STORAGE permission NOT granted");
            }
            return true;
        }
        return false;
    }

    @Override
    public void setAttachmentUri(String attachmentUri) {
        // Null input is ignored and an existing URI is never overwritten, so a save already in
        // progress keeps its attachment.
        if (attachmentUri != null && this.attachmentUri == null) {
            this.attachmentUri = attachmentUri;
        }
    }

    @Override
    public boolean onAttachmentAction(int actionId, final MessageAttachmentValue attachment) {
        // Only the save action is handled; any other action id returns false so another controller
        // can take it.
        if (actionId == AttachmentActions.SAVE_ATTACHMENT) {
            startCreateDocument(attachment);
            return true;
        }
        return false;
    }

    @Override
    public String getAttachmentUri() {
        return attachmentUri;
    }


    /**
     * Copy the selected attachament to another location.
     *
     * @param saveLocationDatUri specifies the uri of the file to save the attachment
     * @return the number of bytes copied.
     * @throws IOException
     */
    protected long saveAttachment(@Nullable final Uri saveLocationDatUri) throws IOException {
        // Both missing-URI cases throw FileNotFoundException, an IOException, so the task's catch
        // handles them like a failed copy.
        if (null == saveLocationDatUri) {
            throw new FileNotFoundException("save location uri is null");
        } else if (this.attachmentUri == null) {
            throw new FileNotFoundException("attachment uri is null");
        }
        InputStream is = null;
        OutputStream os = null;

        try {
            final ContentResolver cr = getActivity().getContentResolver();
            is = cr.openInputStream(Uri.parse(this.attachmentUri));
            // Mode "w" opens the picked document for writing.
            os = cr.openOutputStream(saveLocationDatUri, "w");
            // Copies the whole stream; the count is the method's result, e.g. 4096 for a 4 KB
            // attachment.
            long bytesCopied = ByteStreams.copy(is, os);
            os.flush();

            return bytesCopied;
        } finally {
            // Close failures are ignored here, while an exception from opening or copying still
            // propagates to the caller.
            if (null != is) {
                try {
                    is.close();
                } catch (final IOException ioe) {
                    // ignore
                }
            }
            if (null != os) {
                try {
                    os.close();
                } catch (final IOException ioe) {
                    // ignore
                }
            }
        }
    }
}
