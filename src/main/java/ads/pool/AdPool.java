package ads.pool;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.ads.d_2;
import app.ads.f_2;
import app.ads.g_2;
import app.ads.n_2;

import app.log.Logger;

import ixtevex.HubListAdapter.AdHeaderHolder;

/**
 * Keeps a pool of loaded native ads so that requests can be served without waiting for a load.
 * Requests that arrive while no ad is ready are queued and get the next ad that loads.
 */
public class AdPool {
    private AdConfig config;
    private Context context;
    private Handler handler;

    private f_2 adLoader;
    private LinkedList<PoolEntry> readyAds;
    private List<AdHeaderHolder> waitingRequests;
    private int pendingLoads;
    private Runnable loadRunnable;
    private boolean loadingEnabled;

    /**
     * Constructs a pool that schedules its ad loads on the given handler.
     */
    public AdPool(Context context, AdConfig config, Handler handler) {
        this.context = context;
        this.config = config;
        adLoader = null;
        this.handler = handler;
        readyAds = new LinkedList<>();
        waitingRequests = new ArrayList<>();
        loadingEnabled = true;
    }


    // Creates the ad loader on first use and caches it; returns null once the context is gone.
    private f_2 createAdLoader() {
        // Read on every run, even when the loader is already cached, but the value only matters
        // when the loader is built.
        String productId = config.getProductId();
        if (adLoader == null) {
            // After stopLoading the context is null, so no loader is built and the run issues no
            // request.
            if (context != null) {
                f_2.a_2 builder = new f_2.a_2(context, productId)
                        .c(new d_2() {
                            @Override
                            public void e(n_2 errorCode) {
                                pendingLoads--;
                                Logger.error("APool", "%s: CAFTL errorCode %d", errorCode.c(),
                                        errorCode.a());
                            }
                        });

                // Each ad type callback is registered only if the config allows that type.
                if (config.isAppInstallAllowed()) {
                    builder.b(nativeAd -> onAppInstallLoaded(nativeAd));
                }

                if (config.isContentAllowed()) {
                    builder.b(nativeAd -> onContentLoaded(nativeAd));
                }

                // Configure the location of the ad choices depending on the layout direction.
                boolean isRtl = context.getResources().getConfiguration().getLayoutDirection() ==
                        View.LAYOUT_DIRECTION_RTL;
                // Value passed to the ad options depends only on whether the layout is
                // right-to-left.
                int adChoicesPlacement = isRtl ? 0 : 1;

                g7.b_2 adOptions = new g7.b_2.a_2()
                        .c(adChoicesPlacement)
                        .a();

                adLoader = builder.d(adOptions).a();
            }
        }
        return adLoader;
    }

    /**
     * One runnable is reused, so removeCallbacks in scheduleLoad can cancel an earlier post of it.
     */
    private synchronized Runnable getLoadRunnable() {
        if (loadRunnable == null) {
            Logger.info("APool", "creating LoadRunnable");
            loadRunnable = new Runnable() {
                @Override
                public void run() {
                    // Counted before the loader is checked. addLoadedAd decrements it when an ad
                    // arrives.
                    pendingLoads++;
                    g_2 adRequest = new g_2.a_2().g();

                    f_2 loader = createAdLoader();

                    // Start issuing the request for ads that will be used by the pool.
                    if (loader != null) {
                        loader.a(adRequest);
                    }
                }
            };
        }
        return loadRunnable;
    }

    private void onAppInstallLoaded(NativeAd nativeAd) {
        addLoadedAd(nativeAd, nativeAd.d(), AdType.APP_INSTALL);
    }

    private void onContentLoaded(NativeAd nativeAd) {
        addLoadedAd(nativeAd, nativeAd.d(), AdType.CONTENT);
    }

    /**
     * Every loaded ad becomes an entry with a 600,000 ms shown lifetime and a 3,600,000 ms hidden
     * lifetime.
     */
    private void addLoadedAd(NativeAd nativeAd, CharSequence advertiser, AdType type) {
        pendingLoads--;

        PoolEntry poolEntry = new PoolEntry(nativeAd, System.currentTimeMillis(),
                config.getRetryInterval(), 60 * 60 * 1000, type);

        // Waiting headers are served in arrival order; the oldest request gets the new ad.
        if (waitingRequests.size() > 0) {
            // There were one or more requests that happened before this ad arrived so assign
            // it to the waiting request.
            AdHeaderHolder holder = waitingRequests.remove(0);
            holder.showPooledAd(poolEntry);
        } else {
            readyAds.add(poolEntry);
        }

        Logger.info("APool", "NA %d loaded: %s, %d, %d total",
                readyAds.size(),
                "",
                poolEntry.createdTime,
                pendingLoads);

        // Then refill it.
        if ((readyAds.size() < 5) && (pendingLoads < 5)) {
            scheduleLoad(0L);
        }
    }

    private void scheduleLoad(long load) {
        if (loadingEnabled) {
            Logger.info("APool", "LNA in %d milliseconds", load);

            Runnable loadRunnable = getLoadRunnable();
            // Removing first leaves at most one pending post, so rapid calls collapse into a
            // single load.
            handler.removeCallbacks(loadRunnable);
            handler.postDelayed(loadRunnable, load);
        }
    }

    /**
     * Returns a ready ad from the pool.  If none is ready, the header is queued and gets the next
     * ad that loads.
     *
     * @param header Header holder to use to display the ad.
     * @param hash   Hash code of a PoolEntry that should stay in the pool and not be returned.
     * @return The ad to display, or null if none is ready.
     */
    public PoolEntry obtainAd(AdHeaderHolder header, Integer hash) {
        PoolEntry result = null;
        Iterator<PoolEntry> readyAdsIterator = readyAds.iterator();
        // Expired entries met on the way are removed. The scan stops at the first usable ad.
        while (readyAdsIterator.hasNext() && (result == null)) {
            PoolEntry candidate = readyAdsIterator.next();
            if (candidate.isExpired()) {
                readyAdsIterator.remove();
            } else if ((hash != null) && (candidate.hash == hash)) {
                // Keep an ad until it is removed or it expires.
            } else {
                // Remove it from the list -- it will be assigned or it will expire/fail at this point.
                readyAdsIterator.remove();
                result = candidate;
            }
        }

        if (result == null) {
            // The header will get showPooledAd with the next ad that loads.
            waitingRequests.add(header);
        }

        // This threshold is 10, while the refill after a load uses 5.
        if (readyAds.size() < 10) {
            scheduleLoad(0L);
        }

        return result;
    }

    /**
     * Start loading ads into the pool.
     */
    public void startLoading() {
        Logger.info("APool", "startLoading");
        loadingEnabled = true;
        scheduleLoad(0L);
    }

    /**
     * Stop loading ads into the pool.
     */
    public void stopLoading() {
        Logger.info("APool", "stopLoading");
        loadingEnabled = false;

        // If a ad load has been scheduled then cancel it AND clear the member so that a new one
        // will be created if {@link #startLoading()} gets called again.
        if (loadRunnable != null) {
            handler.removeCallbacks(loadRunnable);
            // Cleared so that the next getLoadRunnable call builds a new runnable.
            loadRunnable = null;

        }

        // Drop any waiting requests and pooled ads.
        waitingRequests.clear();
        readyAds.clear();

        // Release the loader and the context.
        adLoader = null;
        // With the context gone, createAdLoader returns null from now on.
        context = null;
    }

}
