package com.garrobex.attachmentviews.ui.attachment;

import java.util.Locale;

/**
 * MIME type checks for attachments shown in the message view.
 */
public final class AttachmentUtils {

    private AttachmentUtils() {
    }

    private static String normalize(String mimeType, boolean ignoreCase) {
        return ignoreCase ? mimeType.toLowerCase(Locale.ROOT) : mimeType;
    }

    /**
     * An attached message (an .eml or .msg file), which the message view opens as a message of its
     * own.
     */
    public static boolean isAttachmentType(String mimeType) {
        return "message/rfc822".equals(mimeType) || "application/msg".equals(mimeType);
    }

    public static boolean isAttachmentMimeType(String mimeType) {
        return isAttachmentType(mimeType);
    }

    /**
     * An image, which the message body can show in place.
     */
    public static boolean isImage(String mimeType, boolean ignoreCase) {
        return mimeType != null && normalize(mimeType, ignoreCase).startsWith("image/");
    }

    public static boolean isDisplayable(String mimeType, boolean ignoreCase) {
        return isImage(mimeType, ignoreCase);
    }

    public static boolean isInlineMimeType(String mimeType, boolean ignoreCase) {
        return isImage(mimeType, ignoreCase);
    }
}
