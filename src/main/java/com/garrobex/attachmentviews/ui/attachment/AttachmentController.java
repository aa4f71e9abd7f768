package com.garrobex.attachmentviews.ui.attachment;

import android.content.Intent;

import com.garrobex.message.service.MessageAttachmentValue;

/**
 * Carries out the actions a user picks on an attachment row (open, save...) and the activity
 * results they lead to; keeps the URI of an attachment waiting to be saved across state saves.
 */
public interface AttachmentController {

    /**
     * @return true when the action was handled.
     */
    boolean onAttachmentAction(int actionId, MessageAttachmentValue attachment);

    /**
     * @return true when the request code was this controller's.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void setAttachmentUri(String attachmentUri);

    String getAttachmentUri();
}
