/*
 * Copies a shared attachment into a document the user picks, working in two steps. onStart reads
 * the title and the source Uri from the starting intent, keeps the Uri in attachmentUri, and opens
 * the document-creation picker in the current profile through ProfileManager. onActivityResult
 * receives the chosen target Uri and copies the source into it on an AsyncTask. The source is read
 * from a content Uri or an http/https address. Every path through onStart or onActivityResult that
 * stops or ends the flow calls finish().
 */
package com.garrobex.hub.ui.hubattachment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.hub.R;
import com.garrobex.profile.ProfileManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import com.google.common.io.ByteStreams;

import app.log.Logger;

/**
 * Lets the user pick a document location through the profile of this process
 * and copies the attachment given in EXTRA_STREAM into it.
 */
public class HubAttachmentSaveActivity extends Activity {

    /**
     * Tag passed to every Logger call in this activity.
     */
    private static final String LOG_TAG = "HubAttachSaveActivity";
    /**
     * Ties the picker result to this activity; a result with any other request code only finishes
     * the activity.
     */
    private static final int SAVE_ATTACHMENTS_REQUEST_CODE = 5000;

    /**
     * The document-creation action, named by its string; the picker returns the chosen target Uri
     * as the result data.
     */
    private static final String ACTION_CREATE_DOCUMENT = "android.intent.action.CREATE_DOCUMENT";

    /**
     * Source of the copy, set once in onStart; being non-null also marks that the picker has
     * already been launched.
     */
    Uri attachmentUri;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case SAVE_ATTACHMENTS_REQUEST_CODE:
                // A cancelled picker or a result without data closes the activity without writing
                // anything.
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    try {
                        Uri targetUri = resultData.getData();

                        Logger.debug(LOG_TAG, "write.%s", targetUri);
                        if (targetUri != null) {
                            // An empty source string is treated like a missing one, so nothing is
                            // copied.
                            if (attachmentUri != null && !TextUtils.isEmpty(attachmentUri.toString())) {
                                Logger.debug(LOG_TAG, "write.%s", attachmentUri.toString());

                                final ContentResolver contentResolver = this.getContentResolver();
                                // A web address is read over the network, which the main thread may
                                // not do, so the copy runs in the background.
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        // Try-with-resources closes the target stream on every
                                        // exit, including when no source stream could be opened.
                                        try (OutputStream targetOutputStream = contentResolver.openOutputStream(targetUri, "w")) {
                                            InputStream sourceInputStream = null;
                                            String scheme = attachmentUri.getScheme();
                                            if (attachmentUri.toString().startsWith("content://")) {
                                                sourceInputStream = contentResolver.openInputStream(attachmentUri);
                                            } else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                                                // Web addresses are read through java.net.URL
                                                sourceInputStream = (InputStream) new URL(attachmentUri.toString()).getContent();
                                            } else {
                                                // For any other scheme, such as file, the source
                                                // stays null, so the document the picker created
                                                // gets none of the attachment's bytes.
                                                Logger.error(LOG_TAG, "Unsupported attachment scheme " + scheme);
                                            }

                                            // A null resource is allowed here; it is simply not
                                            // closed.
                                            try (InputStream attachmentStream = sourceInputStream) {
                                                if (attachmentStream != null && targetOutputStream != null) {
                                                    // Copies until end of stream, then flushes before
                                                    // both streams are closed.
                                                    ByteStreams.copy(attachmentStream, targetOutputStream);
                                                    targetOutputStream.flush();
                                                }
                                            }
                                        } catch (Exception e) {
                                            // Any failure, including a failed network read or a
                                            // getContent result that is not an InputStream, is
                                            // only logged.
                                            Logger.error(LOG_TAG, "Failed to save to work " + e);
                                        }
                                        return null;
                                    }
                                }.execute();
                            }
                        }
                    } finally {
                        // Runs right after the task starts, so the screen closes while the copy
                        // may still be running in the background.
                        finish();
                    }
                } else {
                    finish();
                }
                break;
            default:
                finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows an empty layout; all the work happens in onStart and onActivityResult.
        setContentView(R.layout.common_empty_view);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Started again when the picker returns, before its result arrives: the picker was
        // asked for once already.
        if (attachmentUri != null) {
            return;
        }
        try {
            Intent startingIntent = getIntent();

            Bundle extras = startingIntent.getExtras();
            // The title is passed to the picker as the suggested name of the new document.
            if (extras == null || !extras.containsKey(Intent.EXTRA_TITLE)) {
                Logger.error(LOG_TAG, "Received intent without EXTRA_TITLE extras.");
                finish();
                return;
            }

            if (!extras.containsKey(Intent.EXTRA_STREAM)) {
                Logger.error(LOG_TAG, "Received intent without EXTRA_STREAM extras.");
                finish();
                return;
            }

            // Read with getString, so the stream must arrive as a string extra; a null value makes
            // Uri.parse throw, and the catch below then closes the activity.
            attachmentUri = Uri.parse(extras.getString(Intent.EXTRA_STREAM));

            Intent target = new Intent(ACTION_CREATE_DOCUMENT);
            target.addCategory(Intent.CATEGORY_OPENABLE);
            // Passes on the MIME type of the starting intent so the picker creates a document of
            // that type.
            target.setType(startingIntent.getType());
            target.putExtra(Intent.EXTRA_TITLE, extras.getString(Intent.EXTRA_TITLE));
            // The result returns to onActivityResult with request code 5000.
            ProfileManager.startActivityForResult(this, ProfileManager.getCurrentProfile(this), target, SAVE_ATTACHMENTS_REQUEST_CODE, null);
        } catch (Exception e) {
            // Any failure while reading the intent or launching the picker closes the activity.
            Logger.error(LOG_TAG, "Failed in saving attachments in hybrid mode " + e);
            finish();
        }
    }
}
