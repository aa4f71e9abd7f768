/*
 * Runnable that loads an ad into an AvatarLoader's delegate using the RequestParams held by an
 * AdConfig; an IllegalStateException is caught and passed to nc0 with the tag BaseAdView.loadAd,
 * so run does not throw it.
 */
package app.ads;

import com.google.android.gms.internal.ads.nc0;

/** Represents a {@link Runnable} used to load ads. */
public final class LoadAdTask implements Runnable {

  public final AvatarLoader adView;
  public final AdConfig config;

  public LoadAdTask(AvatarLoader adView, AdConfig config) {
    this.adView = adView;
    this.config = config;
  }

  @Override
  public final void run() {
    final AvatarLoader adView = this.adView;
    final AdConfig config = this.config;
    try {
      adView.delegate.loadAd(config.getConfig());
    } catch (IllegalStateException e) {
      nc0.c(adView.getContext())
          .a(e, "BaseAdView.loadAd");
    }
  }
}
