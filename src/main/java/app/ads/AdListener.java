package app.ads;

/**
 * A base class for ad event listeners; only the load failure callback must be implemented.
 */
public abstract class AdListener {

    /**
     * Called with the error information when loading fails.
     *
     * @param error the object containing error information.
     */
    public abstract void onAdFailedToLoad(AdLoadError error);

    /**
     * The callbacks below do nothing by default; subclasses override only the ones they need.
     */
    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdSwipeGestureClicked() {
    }

    public void onAdImpression() {
    }
}
