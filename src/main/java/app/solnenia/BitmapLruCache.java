/*
 * Memory cache of bitmaps keyed by string, bounded to about one megabyte of pixel data as measured
 * by getByteCount.
 */
package app.solnenia;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapLruCache extends LruCache<String, Bitmap> {

    public BitmapLruCache() {
        super(1024 * 1024);  // 1 MB
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount();
    }
}
