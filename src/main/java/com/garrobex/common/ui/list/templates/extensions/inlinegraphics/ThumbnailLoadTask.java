package com.garrobex.common.ui.list.templates.extensions.inlinegraphics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.LruCache;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.log.Logger;

/**
 * An async task which handles creating bitmap thumbnails for inline image attachments used inside of
 * a list view.
 */
public class ThumbnailLoadTask extends AsyncTask<String, Void, Bitmap> {
    private LruCache<String, Bitmap> cache;
    private String uriString;
    private long profileId;
    private Context context;
    private InlineGraphicsAdapter adapter;

    /**
     * A 288x144 target matches the 2:1 crop done in cropCenter.
     */
    private static final int THUMBNAIL_HEIGHT = 144;
    private static final int THUMBNAIL_WIDTH = 288;

    private long startTime;

    public ThumbnailLoadTask(Context context, InlineGraphicsAdapter adapter, String uri, long profileId,
                             LruCache<String, Bitmap> cache) {

        this.context = context;
        this.uriString = uri;
        this.profileId = profileId;
        this.cache = cache;
        this.adapter = adapter;
    }

    /**
     * Returns the down sample value to be used for loading bitmaps in the cache.
     *
     * @param options A containing the options to parse.
     * @return An integer describing how much to down sample an image by.
     */
    private int calculateInSampleSize(BitmapFactory.Options options) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within both limits keeps 1 and is never upscaled. If no bounds were
        // read, the dimensions do not exceed the limits and the result is also 1.
        if (height > THUMBNAIL_HEIGHT || width > THUMBNAIL_WIDTH) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Increase inSampleSize while both halved dimensions divided by it stay at or
            // above the thumbnail size.
            while ((halfHeight / inSampleSize) >= THUMBNAIL_HEIGHT
                    && (halfWidth / inSampleSize) >= THUMBNAIL_WIDTH) {
                // This steps by one, not by powers of two. For 4000x3000, the halves are 2000 and
                // 1500. At 7, 2000/7 = 285 < 288, so 7 is returned. BitmapFactory rounds
                // non-power-of-two values down.
                inSampleSize++;
            }
        }

        return inSampleSize;
    }

    /**
     * Attempts to decode the image into a bitmap.
     *
     * @return A valid bitmap if decoding was successful.
     */
    private Bitmap decodeBitmap() {
        Uri uri = Uri.parse(uriString);

        BitmapFactory.Options options = new BitmapFactory.Options();
        ProfileValue profile = ProfileValue.of(profileId);
        Intent intent = new Intent();
        intent.setData(uri);

        // The context given to the task must be an Activity; any other Context throws
        // ClassCastException here.
        ParcelFileDescriptor fileDescriptor =
                ProfileManager.openAttachmentFile((Activity) context, profile, intent);
        if (fileDescriptor != null) {
            try (InputStream stream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
                // First decode with inJustDecodeBounds=true
                // to check dimensions
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, this pass fills outWidth and outHeight without
                // allocating pixels. It consumes the stream, which is why the file is opened a
                // second time below.
                BitmapFactory.decodeStream(stream, null, options);
            } catch (IOException e) {
                Logger.error("ProcessInlineGraphicsTask", e, "Error in decoding bitmap from Uri.");
                return null;
            }
        }

        fileDescriptor =
                ProfileManager.openAttachmentFile((Activity) context, profile, intent);

        // If only this second open succeeds, no bounds were read and the sample size is 1, so the
        // image decodes at full size.
        if (fileDescriptor != null) {
            try (InputStream stream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
                // Calculate the sample size
                options.inSampleSize = calculateInSampleSize(options);

                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                // Returns null when the data cannot be decoded as an image.
                return BitmapFactory.decodeStream(stream, null, options);
            } catch (IOException e) {
                Logger.error("ProcessInlineGraphicsTask", e, "Error in decoding bitmap from Uri.");
            }
        }

        return null;
    }

    /**
     * Creates the column format for the graphic. Each graphic will be in a 2x1 format.
     * @param originalBitmap An original version of the given bitmap which we will be trimming.
     * @return A modified copy of the given bitmap.
     */
    private Bitmap cropCenter(Bitmap originalBitmap) {
        // For 1000x300, the ratio is 3.3 and the crop is 600x300 at x=200, y=0. For 400x400, the
        // crop is 400x200 at x=0, y=100. Heights use integer division, so a width of 401 gives
        // 200.
        Bitmap resized = null;
        if (originalBitmap != null) {
            int originalHeight = originalBitmap.getHeight();
            int originalWidth = originalBitmap.getWidth();
            int targetWidth;
            int targetHeight;
            int targetX;
            int targetY;

            // Crop a centered 2x1 region: trim the width of bitmaps wider than 2x1, else trim
            // the height.
            double ratio = (double) originalWidth / originalHeight;
            if (ratio > 2) {
                targetX = 0;
                targetY = 0;
                targetWidth = originalHeight * 2;
                targetHeight = originalHeight;
            } else {
                targetX = 0;
                targetY = 0;
                targetWidth = originalWidth;
                targetHeight = originalWidth / 2;
            }

            // From here the original sizes hold the trimmed amount, half of which becomes the
            // offset.
            originalWidth = originalWidth - targetWidth;
            originalHeight = originalHeight - targetHeight;

            float xValue = (originalWidth > 0) ? (float) originalWidth / 2 : 0;
            float yValue = (originalHeight > 0) ? (float) originalHeight / 2 : 0;

            // A 1-pixel-wide bitmap gives targetHeight 0, which createBitmap rejects. The result
            // is then null and nothing is cached.
            try {
                resized = Bitmap.createBitmap(originalBitmap, (int) (xValue + targetX),
                        (int) (yValue + targetY), targetWidth, targetHeight);
            } catch (IllegalArgumentException e) {
                Logger.debug("ProcessInlineGraphicsTask", "Illegal Argument Exception: width:%d " +
                        "height:%d scaleHeight:%f scaleWidth:%f", targetWidth, targetHeight);
            }
        }

        return resized;
    }

    @Override
    protected Bitmap doInBackground(String... attachment) {
        // Params are the uri string and the profile id as a decimal long string; both must be
        // non-empty.
        if (isCancelled() || context == null || TextUtils.isEmpty(attachment[0]) ||
                TextUtils.isEmpty(attachment[1])) {
            return null;
        }
        // These replace the values given to the constructor.
        uriString = attachment[0];
        profileId = Long.parseLong(attachment[1]);
        Bitmap bitmap = decodeBitmap();
        return cropCenter(bitmap);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            Logger.info("ProcessInlineGraphicsTask", "PERF ProcessInlineGraphicsTask loading: %s",
                    System.currentTimeMillis() - startTime);
            // Runs on the main thread. A null result leaves the cache unchanged, so the next bind
            // of that item starts a new load.
            cache.put(uriString, bitmap);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPreExecute() {
        startTime = System.currentTimeMillis();
    }
}
