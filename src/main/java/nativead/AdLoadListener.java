package nativead;

/**
 * Deprecated callback that receives the loaded NativeAd.
 */
@Deprecated
public interface AdLoadListener {
    void onAdLoaded(NativeAd ad);
}
