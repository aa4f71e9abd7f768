package com.garrobex.emailviews.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import app.log.Logger;

/**
 * Task that loads an image at a given URI, samples and scales it down to a maximum size, and
 * hands it to an ExternalImageCache with the configured tag.
 */
public class ScaledImageLoadTask extends AsyncTask<String, Void, Bitmap> implements Releasable {
    private Context context = null;
    private int maxSize = 0;
    private long id;
    private String tag = "";
    private String path = "";
    private WeakReference<ExternalImageCache> listenerRef;

    /**
     * With a null cache no field is set; context stays null, so doInBackground returns null at
     * once.
     */
    public ScaledImageLoadTask(long id, String cacheTag, int maxSize, Context context,
                               ExternalImageCache cache) {
        if (cache != null) {
            this.id = id;
            this.maxSize = maxSize;
            this.listenerRef = new WeakReference<ExternalImageCache>(cache);
            this.tag = cacheTag;
            this.context = context;
            cache.addWorker(this);
        }
    }

    // Calculate the sample size needed to bring the image down to the maximum size.
    private int calculateSampleSize(BitmapFactory.Options options, int maxSize) {
        int sampleSize = 1;

        // Calculate how much we need to sample the image down from the original.
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > maxSize || width > maxSize) {
            int minSampleRatio = Math.min(height / maxSize, width / maxSize);

            sampleSize = Math.max(1, minSampleRatio);

            final int totalPixels = width * height;
            final int totalReqPixelsCap = maxSize * maxSize;

            // Grows the sample size until the decoded pixel count is at most maxSize squared.
            while (totalPixels / (Math.pow(sampleSize, 2)) > totalReqPixelsCap) {
                sampleSize++;
            }
        }

        return sampleSize;
    }

    private Bitmap decodeFile() {
        // The stream is opened twice: once to read the bounds, once to decode.
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(Uri.parse(path));
        } catch (FileNotFoundException e) {
            Logger.error("ProcessImageTask", "Could not find the file: " + path);
            return null;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Query the image's data first to determine how much we need to sample it down.
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds only outWidth and outHeight are filled; no pixels are decoded.
        BitmapFactory.decodeStream(inputStream, null, options);

        // Close the first stream now that we are done with it.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                Logger.error("ProcessImageTask", "Error in closing input stream: "
                        + e.getMessage());
            }
        }

        // Now do the real decoding, sampled down as per the options sample size.
        try {
            // The bounds pass consumed the first stream, so a fresh one is opened.
            inputStream = context.getContentResolver().openInputStream(Uri.parse(path));
        } catch (FileNotFoundException e) {
            Logger.error("ProcessImageTask", "Could not find the file: " + path);
            return null;
        }
        // The sample size can only be computed once the bounds are known, and bounds-only mode
        // must be switched off to get pixels.
        options.inSampleSize = calculateSampleSize(options, maxSize);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                Logger.error("ProcessImageTask", "Error in closing input stream: "
                        + e.getMessage());
            }
        }

        return bitmap;
    }

    private Bitmap scaleBitmap(Bitmap original) {
        Bitmap result = original;
        if (original != null) {
            float height = (float) original.getHeight();
            float width = (float) original.getWidth();
            // Scaling happens only when both sides are at least maxSize.
            if (height < maxSize || width < maxSize) {
                return result;
            }

            float scaleFactor;
            if (height > width) {
                // The shorter side becomes maxSize: 1500x1200 with maxSize 1000 gives a factor of
                // 1000/1200, so 1250x1000.
                scaleFactor = maxSize / width;
            } else {
                scaleFactor = maxSize / height;
            }

            int scaleWidth = (int) (width * scaleFactor);
            int scaleHeight = (int) (height * scaleFactor);
            try {
                result = Bitmap.createScaledBitmap(original, scaleWidth, scaleHeight, false);
            } catch (IllegalArgumentException e) {
                // On failure the unscaled bitmap is returned.
                Logger.error("ProcessImageTask",
                        "Illegal Argument Exception: width:%d height%d", scaleWidth, scaleHeight);
            }
        }
        return result;
    }

    /**
     * After release, onPostExecute neither removes this worker from the cache nor delivers the
     * bitmap.
     */
    @Override
    public void release() {
        // Drop the reference to the cache this task reports to.
        listenerRef = null;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Only the first parameter is used; cancelled, context-less or empty-path tasks yield
        // null.
        if (isCancelled() || context == null || TextUtils.isEmpty(params[0])){
            return null;
        }

        // Stored in the field because decodeFile and onPostExecute read it.
        path = params[0];

        Bitmap fullSized = decodeFile();
        return scaleBitmap(fullSized);
    }

    @Override
    protected void onPostExecute(Bitmap data) {
        // The field is read once into a local so a later release() cannot null it mid-use.
        Reference<ExternalImageCache> listenerRef = this.listenerRef;
        if (listenerRef != null) {
            ExternalImageCache listener = listenerRef.get();
            if (listener != null) {
                // The worker is unregistered even when decoding failed; only a non-null bitmap is
                // cached.
                listener.removeWorker(this);
                if (data != null) {
                    listener.cacheAndNotify(id, path, data, tag);
                }
            }
        }
    }
}
