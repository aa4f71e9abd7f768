package nativead;

import com.google.android.gms.internal.ads.wz;

/**
 * Callback that receives the ad object together with an asset name string.
 */
public interface AssetReadyListener {
    void onAssetReady(wz ad, String name);
}
