package nativead;

import com.google.android.gms.internal.ads.wz;

/**
 * Callback that receives only the ad object, with no asset name.
 */
public interface ImageLoadListener {
    void onImageLoaded(wz ad);
}
