/*
 * Starts a rewarded ad load when run: a loader built from the stored context and ad unit ID
 * receives the request's configuration and the callback, so the load runs wherever a Runnable is
 * executed.
 */
package ads.rewarded;

import android.content.Context;

import com.google.android.gms.internal.ads.if0;
import com.google.android.gms.internal.ads.nc0;

import app.ads.AdConfig;

/**
 * Loads a rewarded ad with the given context, ad unit ID, request and callback.
 *
 */
public final class RewardedAdLoadTask implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final AdConfig request;
    public final RewardedAdBase callback;

    public RewardedAdLoadTask(Context context, String adUnitId, AdConfig request, RewardedAdBase callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Context context = this.context;
        String adUnitId = this.adUnitId;
        AdConfig request = this.request;
        RewardedAdBase callback = this.callback;

        try {
            new if0(context, adUnitId).d(request.getConfig(), callback);
        } catch (IllegalStateException ise) {
            // Only IllegalStateException is caught; it is passed with the label "RewardedAd.load"
            // to the object that nc0.c returns for this context, and run then returns normally.
            nc0.c(context).a(ise, "RewardedAd.load");
        }
    }
}
