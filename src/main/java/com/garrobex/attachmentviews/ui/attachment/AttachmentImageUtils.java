package com.garrobex.attachmentviews.ui.attachment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Scaling of image attachments to the sizes the user can pick (index 0 keeps the original; 1, 2
 * and 3 are small, medium and large).
 */
final class AttachmentImageUtils {
    /** Longest edge, in pixels, of each size index. */
    private static final int[] MAX_EDGE = {0, 640, 1024, 1600};

    private AttachmentImageUtils() {
    }

    static boolean isImageMime(String mimeType) {
        return mimeType != null && mimeType.startsWith("image/");
    }

    /**
     * Decodes the image, subsampled to about the size of the index.
     */
    static Bitmap decodeThumbnail(Context context, Uri uri, int sizeIndex) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int edge = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        while (sizeIndex > 0 && edge / (sample * 2) >= MAX_EDGE[sizeIndex]) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * The bitmap scaled down (never up) so its longest edge fits the size index.
     */
    static Bitmap scaleBitmap(Bitmap bitmap, int sizeIndex) {
        if (bitmap == null || sizeIndex <= 0) {
            return bitmap;
        }
        int edge = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (edge <= MAX_EDGE[sizeIndex]) {
            return bitmap;
        }
        float scale = MAX_EDGE[sizeIndex] / (float) edge;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    static Bitmap.CompressFormat getCompressFormat(String mimeType) {
        return "image/png".equalsIgnoreCase(mimeType) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
    }

    static byte[] compressBitmap(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }
}
