/*
 * Holds a wl0 store and an ek0 settings object together as final fields, set once in the
 * constructor.
 */
package app.ads2;

import com.google.android.gms.internal.ads.ek0;
import com.google.android.gms.internal.ads.qk0;
import com.google.android.gms.internal.ads.wl0;

public final class AdsSettingsBundle {

	/**
	 * Builds a bundle from new wl0 and qk0 instances, with the qk0 used as the ek0.
	 */
	public static AdsSettingsBundle create() {
		return new AdsSettingsBundle(new wl0(), new qk0());
	}

	public final wl0 store;
	public final ek0 adsSettings;

	public AdsSettingsBundle(wl0 store, ek0 adsSettings) {
		this.store = store;
		this.adsSettings = adsSettings;
	}
}
