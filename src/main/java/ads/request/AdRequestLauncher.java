/*
 * Starts an ad request either on the calling thread or by handing an AdRequestTask to ci0.b,
 * chosen by two Boolean flags read on each call. Both paths build an ic0 from the context, the
 * request info, the AdConfig's config data and an ad unit id, then call b with the callback.
 * Instances only wrap an AdSource to report its name.
 */
package ads.request;

import android.content.Context;

import com.google.android.gms.internal.ads.ci0;
import com.google.android.gms.internal.ads.ic0;
import com.google.android.gms.internal.ads.mx;
import com.google.android.gms.internal.ads.pv;

import adclient.AdFlags;
import adclient.AdSource;
import app.ads.AdConfig;
import app.ads.AdRequestInfo;

public class AdRequestLauncher {

    public static void load(final Context context, final AdRequestInfo adRequest, final AdConfig provider, final AdRequestCallback callback) {
        // The public entry always passes a null ad unit id, which loadInternal forwards unchanged
        // to ic0 or to the task.
        loadInternal(context, adRequest, provider, null, callback);
    }

    private static void loadInternal(
            final Context context,final AdRequestInfo adRequest, final AdConfig paramsSource, final String adUnitId,
            final AdRequestCallback listener) {
        pv.a(context);
        // Both flags on: generate on the background executor instead of the calling thread.
        if (((Boolean) mx.k.e()).booleanValue() && ((Boolean) AdFlags.getInstance().read(pv.Ga)).booleanValue()) {
            ci0.b.execute(new AdRequestTask(context,adRequest,paramsSource,adUnitId,listener));
            return;
        }
        // A null paramsSource gives ic0 null config data, the same as AdRequestTask.run does on
        // the deferred path.
        new ic0(context, adRequest, paramsSource == null ? null : paramsSource.getConfig(), adUnitId).b(listener);
    }

    /**
     * Used only by getName; the static load methods never touch it.
     */
    private final AdSource source;


    public AdRequestLauncher(AdSource source) {
        this.source = source;
    }

    public String getName() {
        return source.getName();
    }

}
