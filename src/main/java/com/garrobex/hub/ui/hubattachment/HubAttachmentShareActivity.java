/*
 * Shares one or more attachment Uris in the current profile, then closes at once. onStart accepts
 * EXTRA_STREAM as either a single Uri or a list of Uris, plus an optional "mimeTypeList" extra. It
 * passes both to AttachmentSharer.shareUris.
 */
package com.garrobex.hub.ui.hubattachment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.hub.R;
import com.garrobex.profile.ProfileManager;

import attachmentlist.AttachmentSharer;

import java.util.ArrayList;

import app.log.Logger;

/**
 * Activity that shares the attachment Uri(s) given in EXTRA_STREAM through
 * AttachmentSharer, using the profile of this process.
 */
public class HubAttachmentShareActivity extends Activity {
    private static final String LOG_TAG = "HubAttachShareActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_empty_view);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            Intent startingIntent = getIntent();
            Bundle extras = startingIntent.getExtras();
            // Returning here still runs the finally block below, so the activity always finishes.
            if (extras == null || !extras.containsKey(Intent.EXTRA_STREAM)) {
                Logger.error(LOG_TAG, "Received intent without EXTRA_STREAM extras.");
                return;
            }

            Object obj = extras.get(Intent.EXTRA_STREAM);
            // Null when the extra is absent; the value is passed on to the sharer unchecked.
            ArrayList<String> mimeTypes = (ArrayList<String>) extras.getSerializable("mimeTypeList");

            ArrayList<Uri> attachmentUris;

            if (obj instanceof Uri) {
                attachmentUris = new ArrayList<>();
                // A single Uri is wrapped in a one-element list, so the sharer always receives a
                // list.
                attachmentUris.add((Uri) obj);
            } else if (obj instanceof ArrayList) {
                // Unchecked cast; the elements are not checked to be Uris.
                attachmentUris = (ArrayList<Uri>) obj;
            } else {
                Logger.error(LOG_TAG, "Received intent with wrong EXTRA_STREAM extras.");
                return;
            }

            AttachmentSharer sharer = new AttachmentSharer(this, ProfileManager.getCurrentProfile(this), false);
            sharer.shareUris(attachmentUris, mimeTypes);
        } finally {
            // Runs on every exit, including when an exception propagates from the sharer.
            finish();
        }
    }
}
