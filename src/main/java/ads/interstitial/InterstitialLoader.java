/*
 * Abstract callback type that receives a loaded InterstitialAd through AdLoadCallback.
 */
package ads.interstitial;

import app.ads.AdLoadCallback;

public abstract class InterstitialLoader extends AdLoadCallback<InterstitialAd> {}
