/*
 * Collects ad request settings into one RequestParamsBuilder, which AdConfig later turns into
 * request parameters. The self-typed parameter T lets each setter return the concrete builder
 * through self(), so chained calls keep subclass methods available.
 */
package app.ads;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;

import app.ads.client.RequestParamsBuilder;

/** Base builder that collects request parameters in a {@link RequestParamsBuilder}. */
public abstract class AdRequestBuilder<T extends AdRequestBuilder<T>> {

  protected final RequestParamsBuilder request = new RequestParamsBuilder();

  protected AdRequestBuilder() {
    // Every new builder starts with this fixed request agent; addNetworkExtras may remove it
    // again.
    request.setRequestAgent("B3EEABB8EE11C2BE770B684D95219ECB");
  }

  /** Adds a keyword. */
  public T addKeyword(String keyword) {
    request.addKeyword(keyword);
    return self();
  }

  /** Adds network extras for the given adapter class. */
  public T addNetworkExtras(Class<?> adapterClass, Bundle networkExtras) {
    request.addNetworkExtras(adapterClass, networkExtras);

    // Only AdMob extras whose _emulatorLiveAds flag is true drop the default agent, and the extras
    // themselves are still added first.
    if (adapterClass.equals(AdMobAdapter.class) && networkExtras.getBoolean("_emulatorLiveAds")) {
      request.removeRequestAgent("B3EEABB8EE11C2BE770B684D95219ECB");
    }

    return self();
  }

  @Deprecated
  public final AdRequestBuilder setRequestAgent(String requestAgent) {
    request.setRequestAgent(requestAgent);
    return self();
  }

  @Deprecated
  public final AdRequestBuilder setLocationCollection(boolean enableLocationCollection) {
    request.setLocationCollection(enableLocationCollection);
    return self();
  }

  @Deprecated
  public final AdRequestBuilder setManualImpressions(boolean enableManualImpressions) {
    request.setManualImpressions(enableManualImpressions);
    return self();
  }

  protected abstract T self();
}
