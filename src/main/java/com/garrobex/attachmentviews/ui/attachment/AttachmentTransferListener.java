package com.garrobex.attachmentviews.ui.attachment;

import com.garrobex.message.service.MessageAttachmentValue;

/**
 * Receives transfer events for an attachment.
 *
 */
public interface AttachmentTransferListener {

    /**
     * Informs the caller of the transfer progress.
     *
     * @param value      the attachment entry in focus
     * @param aAdvanceID the progress amount that is to be shown
     * @param aMaxID     the maximum amount that may be transferred
     */
    void onTransferProgress(final MessageAttachmentValue value, final long aAdvanceID, final long aMaxID);

    /**
     * Informs the caller that the transfer status has changed.
     *
     * @param value the attachment entry in focus
     * @param aState the new status code
     */
    void onTransferStatusChanged(final MessageAttachmentValue value, final int aState);

    /**
     * Informs the caller that the attachment transfer state has changed.
     *
     * @param value the attachment entry in focus
     * @param aState the code reported with the state change
     */
    void onTransferError(final MessageAttachmentValue value, final int aState);

    /**
     * Informs the caller that attachment URI has changed.
     *
     * @param value the messaging attachment value for the entry in focus
     * @param newUri the URI associated with this attachment
     */
    void onTransferFileNamed(final MessageAttachmentValue value, final String newUri);

}
