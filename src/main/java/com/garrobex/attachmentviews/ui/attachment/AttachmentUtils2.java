package com.garrobex.attachmentviews.ui.attachment;

/**
 * The older form of the image check; AttachmentUtils.isImage is the one to use.
 */
public final class AttachmentUtils2 {

    private AttachmentUtils2() {
    }

    @Deprecated
    public static boolean isImage(String mimeType) {
        return AttachmentUtils.isImage(mimeType, false);
    }
}
