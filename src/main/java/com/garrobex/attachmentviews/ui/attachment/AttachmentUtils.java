package com.garrobex.attachmentviews.ui.attachment;

import android.content.Context;
import android.text.format.Formatter;

import com.garrobex.hub.R;

import java.util.Locale;

/**
 * Shown details of attachments (sizes and type icons) and the MIME type checks of the message
 * view.
 */
public final class AttachmentUtils {

    private AttachmentUtils() {
    }

    /**
     * A byte count as the user reads it, e.g. "56 MB".
     */
    public static String formatSize(Context context, long size) {
        return Formatter.formatShortFileSize(context, size);
    }

    /**
     * The icon of an attachment's type; {@code small} picks the list-row size.
     */
    public static int getIconRes(String mimeType, boolean small) {
        return mimeType != null && mimeType.startsWith("image/") ? R.drawable.attachment_image : R.drawable.attachment_file;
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

    /**
     * The older form of the image check; AttachmentUtils.isImage is the one to use.
     */
    @Deprecated
    public static boolean isImage(String mimeType) {
        return AttachmentUtils.isImage(mimeType, false);
    }

    public static boolean isDisplayable(String mimeType, boolean ignoreCase) {
        return isImage(mimeType, ignoreCase);
    }

    public static boolean isInlineMimeType(String mimeType, boolean ignoreCase) {
        return isImage(mimeType, ignoreCase);
    }
}
