package com.garrobex.attachmentviews.ui.attachment;

import android.content.Context;
import android.text.format.Formatter;

import com.garrobex.hub.R;

/**
 * Shown details of attachments: sizes and type icons.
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
}
