package app.ads;

/**
 * Callback class notified when an ad load succeeds or fails.
 */
public abstract class AdLoadCallback<AdT> {

    /**
     * Called when an ad request has successfully loaded.
     */
    public abstract void onAdLoaded(AdT ad);

    /** Called when an ad request failed to load. */
    public abstract void onAdFailedToLoad(AdLoadError adError);
}
