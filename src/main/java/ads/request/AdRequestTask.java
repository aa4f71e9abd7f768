/*
 * Holds the arguments of one deferred ad request so AdRequestLauncher can submit it to ci0.b. run
 * builds an ic0 from those arguments and calls b with the callback, exactly as the launcher's
 * direct path does.
 */
package ads.request;

import android.content.Context;

import com.google.android.gms.internal.ads.ic0;

import adclient.AdConfigData;
import app.ads.AdConfig;
import app.ads.AdRequestInfo;

public final class AdRequestTask implements Runnable {
    public final Context context;
    public final AdRequestInfo adRequest;
    public final AdConfig paramsSource;
    public final String adUnitId;
    public final AdRequestCallback callback;

    @Override
    public final void run() {
        AdConfig paramsSource = this.paramsSource;
        // The config is read when the task runs, not when it is queued. A null paramsSource passes
        // null config data instead of throwing.
        AdConfigData paramData = (paramsSource == null) ? null : paramsSource.getConfig();
        AdRequestCallback callback = this.callback;
        String adUnitId = this.adUnitId;
        AdRequestInfo adRequest = this.adRequest;
        Context context = this.context;
        new ic0(context,adRequest,paramData, adUnitId).b(callback);
    }

    /**
     * All fields are final and set only here, so a queued task keeps the arguments it was created
     * with.
     */
    public AdRequestTask(Context context, AdRequestInfo adRequest,
                         AdConfig paramsSource, String adUnitId, AdRequestCallback callback) {
        this.context = context;
        this.adRequest = adRequest;
        this.paramsSource = paramsSource;
        this.adUnitId = adUnitId;
        this.callback = callback;
    }
}
