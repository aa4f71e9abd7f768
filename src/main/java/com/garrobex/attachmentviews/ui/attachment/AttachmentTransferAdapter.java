package com.garrobex.attachmentviews.ui.attachment;

import android.content.Context;
import android.os.Handler;

import app.data.AttachmentObserver;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.profile.ProfileValue;

/**
 * Relays observer events for an attachment to the {@link AttachmentTransferListener}
 * that is provided.
 */
public class AttachmentTransferAdapter extends AttachmentObserver {

    /**
     * Holds the listener to callback when events from the parent occur.
     */
    private AttachmentTransferListener listener;

    /**
     * Creates a transfer observer.
     *
     *
     * @param aListener the callback to use when events occur
     * @param aContext the context for the observer
     * @param aValue the entity that is being observed
     * @param aHandler the handler for the observer
     * @param aProfile the profile associated with the attachment
     */
    AttachmentTransferAdapter(final AttachmentTransferListener aListener,
                              final Context aContext,
                              final MessageAttachmentValue aValue,
                              final Handler aHandler,
                              final ProfileValue aProfile) {
        // The parent observes aValue. Each override below forwards the parent's attachment field
        // to the listener.
        super(aContext, aValue, aHandler, aProfile);

        listener = aListener;
    }

    @Override
    public void onProgressChanged(final long aSize, final long aDownloaded, final long aTotal) {
        // aSize is not forwarded; the listener receives only the downloaded and total amounts.
        listener.onTransferProgress(attachment, aDownloaded, aTotal);
    }

    @Override
    public void onStateChanged(final int aState, final int aCode) {
        listener.onTransferError(attachment, aCode);
    }

    @Override
    public void onUriChanged(final String aOldUri, final String aNewUri) {
        // Only the new URI is passed on; the old one is dropped.
        listener.onTransferFileNamed(attachment, aNewUri);
    }

    @Override
    public void onStatusChanged(int statusState, int statusCode) {
        // Only the status code is forwarded; statusState is not passed on.
        listener.onTransferStatusChanged(attachment, statusCode);
    }
}
