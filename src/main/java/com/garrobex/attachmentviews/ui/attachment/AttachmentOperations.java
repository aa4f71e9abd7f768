package com.garrobex.attachmentviews.ui.attachment;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.garrobex.message.service.MessageAttachmentValue;

import java.util.HashMap;
import java.util.Map;

import app.attachment.AttachmentService;
import app.attachment3.AccountUtilities;
import app.log.Logger;
import provider.AttachmentContract;

/**
 * The transfers of an attachment list: watches each attachment's row and relays its progress and
 * state to the list's {@link AttachmentTransferListener}, asks the messaging service for downloads
 * and opens a downloaded attachment.
 */
public class AttachmentOperations {
    private static final String TAG = "AttachmentOperations";

    private final AttachmentTransferListener listener;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Long, AttachmentTransferAdapter> observers = new HashMap<>();
    private AttachmentService service;
    private int adapterId;

    public AttachmentOperations(AttachmentTransferListener listener, Context context, AttachmentService service) {
        this.listener = listener;
        this.context = context;
        this.service = service;
    }

    void setAdapterId(int adapterId) {
        this.adapterId = adapterId;
    }

    /**
     * The list's messaging service changed.
     */
    void dispatchEvent(AttachmentService service) {
        this.service = service;
    }

    /**
     * Starts watching a stored attachment (a new local one has no row yet).
     */
    void addAttachment(MessageAttachmentValue attachment) {
        if (attachment.rowId == -1 || observers.containsKey(attachment.rowId)) {
            return;
        }
        AttachmentTransferAdapter observer = new AttachmentTransferAdapter(listener, context, attachment, handler,
                AccountUtilities.getProfileValue(context, attachment.accountId));
        if (observer.startObserving()) {
            observers.put(attachment.rowId, observer);
        }
    }

    /**
     * Opens the attachment, which is ready, in the app that views its type.
     */
    public void updateAttachment(MessageAttachmentValue attachment) {
        if (attachment.uri == null || attachment.uri.isEmpty()) {
            return;
        }
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(attachment.uri), attachment.mimeType)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(view);
        } catch (ActivityNotFoundException e) {
            Logger.warn(TAG, "%d no viewer for %s", adapterId, attachment.mimeType);
        }
    }

    /**
     * Asks for the download of an attachment not downloaded (or failed), watching it from now on.
     */
    public void downloadAttachment(MessageAttachmentValue attachment) {
        addAttachment(attachment);
        requestDownload(attachment);
    }

    /**
     * The user asks for the attachment: flag bit 2 on the attachment's row.
     */
    public void requestDownload(MessageAttachmentValue attachment) {
        setFlags(attachment, attachment.flags | 2);
    }

    void cancelDownload(MessageAttachmentValue attachment) {
        setFlags(attachment, attachment.flags & ~2);
    }

    private void setFlags(final MessageAttachmentValue attachment, final int flags) {
        final AttachmentService service = this.service;
        if (service == null || attachment.rowId == -1) {
            Logger.info(TAG, "%d no service or row for attachment %d", adapterId, attachment.rowId);
            return;
        }
        final Uri uri = ContentUris.withAppendedId(AttachmentContract.AttachmentColumns.CONTENT_URI, attachment.rowId);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                service.waitForConnection(5000L);
                if (service.isConnected()) {
                    service.download(attachment.accountId, uri.toString(), flags);
                } else {
                    Logger.info(TAG, "%d messaging service not connected for attachment %d", adapterId, attachment.rowId);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Stops watching an attachment's row: its transfer is over.
     */
    public void removeAttachment(long rowId) {
        AttachmentTransferAdapter observer = observers.remove(rowId);
        if (observer != null) {
            observer.stopObserving();
        }
    }

    void clearAll() {
        for (AttachmentTransferAdapter observer : observers.values()) {
            observer.stopObserving();
        }
        observers.clear();
    }
}
