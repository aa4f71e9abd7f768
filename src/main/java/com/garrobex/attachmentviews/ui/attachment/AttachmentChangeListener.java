package com.garrobex.attachmentviews.ui.attachment;

import com.garrobex.message.service.MessageAttachmentValue;

/**
 * Provides callback methods for monitoring when the view changes due to user actions.
 *
 */
public interface AttachmentChangeListener {

    /**
     * Changes whenever attachments are added
     *
     * @param attachmentValue the value for the attachment that was added
     */
    void onAttachmentAdded(final MessageAttachmentValue attachmentValue);

    /**
     * AttachmentView implements this as a no-op, so its summary is not refreshed here.
     */
    void onAttachmentUpdated(final MessageAttachmentValue attachmentValue);

    /**
     * Changes whenever attachments are removed
     *
     * @param attachmentValue the value for the attachment removed
     */
    void onAttachmentRemoved(final MessageAttachmentValue attachmentValue);

    /**
     * AttachmentView rebuilds its summary and visibility on this call, the same as for add and
     * remove.
     */
    void onAttachmentsChanged();

}
