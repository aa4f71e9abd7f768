package app.ads;

import app.ads.client.RequestParams;

/** A wrapper for {@link RequestParams} that is used to load ads in {@link AvatarLoader}. */
public class AdConfig {

  protected final RequestParams config;

  protected AdConfig(AdRequestBuilder<?> builder) {
    // Built from the builder's collected request; the second argument is always null here.
    this.config = new RequestParams(builder.request, null);
  }

  public final RequestParams getConfig() {
    return config;
  }

  /** Builder class responsible for constructing instances of {@link AdConfig}. */
  public static class AdConfigBuilder extends AdRequestBuilder<AdConfigBuilder> {

    /**
     * Each call creates a new AdConfig from the current builder state.
     */
    public AdConfig build() {
      return new AdConfig(this);
    }

    @Override
    public AdConfigBuilder self() {
      return this;
    }
  }
}
