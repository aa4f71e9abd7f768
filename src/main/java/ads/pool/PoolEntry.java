package ads.pool;

import com.google.android.gms.ads.nativead.NativeAd;

import app.log.Logger;

/**
 * Per ad information used to determine how long an ad may still be used or displayed.
 */
public class PoolEntry {
    public final NativeAd nativeAd;
    public final long createdTime;

    private final long shownLifetime;
    private final long hiddenLifetime;
    private AdType type;

    public final int hash;

    private boolean used;
    private boolean displayed;

    private long displayTime;

    public PoolEntry(NativeAd nativeAd, long createdTime, long shownLifetime, long hiddenLifetime,
                     AdType type) {
        this.nativeAd = nativeAd;
        this.createdTime = createdTime;
        this.shownLifetime = shownLifetime;
        this.hiddenLifetime = hiddenLifetime;
        this.hash = computeHash(nativeAd);
        this.type = type;
    }

    /**
     * Sums the string hashes with int wrap-around. The compound += narrows createdTime to int, so
     * identical texts created at different milliseconds usually get different hashes.
     */
    private int computeHash(NativeAd nativeAd) {
        int hash = 0;

        String advertiser = nativeAd.d();
        if (advertiser != null) {
            hash += advertiser.hashCode();
        }

        String body = nativeAd.b();
        if (body != null) {
            hash += body.hashCode();
        }

        String headline = nativeAd.a();
        if (headline != null) {
            hash += headline.hashCode();
        }

        String cta = nativeAd.c();
        if (cta != null) {
            hash += cta.hashCode();
        }

        hash += createdTime;

        return hash;
    }

    public void markDisplayed() {
        displayed = true;
        displayTime = System.currentTimeMillis();
    }

    public void markHidden() {
        displayed = false;
    }

    public void markUsed() {
        used = true;
    }

    public AdType getType() {
        return type;
    }

    public boolean isContent() {
        return type == AdType.CONTENT;
    }

    /**
     * Determines if the ad is used or has no more remaining time.
     *
     * @return true if the entry has expired, false otherwise
     */
    public boolean isExpired() {
        // The used flag is never reset, so once an entry is marked used it stays expired.
        return used || (getRemainingTime() == 0L);
    }

    /**
     * Calculates the remaining time of the ad.  While displayed, the shown lifetime counts from
     * the display time; otherwise the hidden lifetime counts from the creation time.
     *
     * @return The amount of time remaining for the ad or 0L if it expired.
     */
    public long getRemainingTime() {
        // Hiding switches back to the hidden lifetime counted from creation. An ad hidden more
        // than 3,600,000 ms after it was created expires at once.
        long lifetime = displayed ? shownLifetime : hiddenLifetime;
        long startTime = displayed ? displayTime : createdTime;
        // For example, with a hidden lifetime of 3,600,000 ms and creation 1,000,000 ms ago, the
        // result is 2,600,000 ms.
        long cmpTime = lifetime - (System.currentTimeMillis() - startTime);
        Logger.debug("AWE", "GEI displ[%b] reftime[%d] stime[%d] cmpTime[%d]",
                displayed, lifetime, startTime, cmpTime);
        // Clamped at zero so that isExpired can test for exactly 0.
        return Math.max(cmpTime, 0L);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj == null) {
            result = false;
        } else if (obj.getClass() != getClass()) {
            result = false;
        } else {
            // Only the hash is compared, so two different ads whose hashes collide are treated as
            // equal.
            result = ((PoolEntry) obj).hash == this.hash;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // This is used to identify the ad.
        return hash;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public NativeAd getAd() {
        return nativeAd;
    }

}
