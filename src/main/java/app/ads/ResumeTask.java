/*
 * Runnable that resumes an AvatarLoader's delegate, catching IllegalStateException and passing it
 * to nc0 with the tag BaseAdView.resume rather than letting run throw.
 */
package app.ads;

import com.google.android.gms.internal.ads.nc0;

/** Represents a {@link Runnable} used to resume ad objects. */
public final class ResumeTask implements Runnable {

  public final AvatarLoader adView;

  public ResumeTask(AvatarLoader adView) {
    this.adView = adView;
  }

  @Override
  public final void run() {
    final AvatarLoader adView = this.adView;
    try {
      adView.delegate.resume();
    } catch (IllegalStateException e) {
      nc0.c(adView.getContext())
          .a(e, "BaseAdView.resume");
    }
  }
}
