/*
 * Holds a context, ad unit id, request and loader. When run, it passes the request's config and
 * the loader to the f method of a new b50 built from the context and ad unit id.
 */
package ads.interstitial;

import android.content.Context;

import com.google.android.gms.internal.ads.b50;
import com.google.android.gms.internal.ads.nc0;

import app.ads.AdConfig;

public final class InterstitialLoadTask implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final AdConfig request;
    public final InterstitialLoader loader;

    @Override
    public final void run() {
        Context context = this.context;
        String adUnitId = this.adUnitId;
        AdConfig request = this.request;
        InterstitialLoader loader = this.loader;
        try {
            new b50(context, adUnitId).f(request.getConfig(), loader);
        } catch (IllegalStateException e) {
            // The IllegalStateException is reported through nc0 under the "InterstitialAd.load"
            // tag and not rethrown, so run() returns normally.
            nc0.c(context).a(e, "InterstitialAd.load");
        }
    }

    public InterstitialLoadTask(Context context, String adUnitId, AdConfig request, InterstitialLoader loader) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.request = request;
        this.loader = loader;
    }
}
