package app.ads2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import util.UrlOpener;

import com.google.android.gms.internal.ads.cg0;
import com.google.android.gms.internal.ads.zzbyk;

import java.util.Collections;
import java.util.List;

public final class NavigationHandler {

	private boolean handled;
	private final Context context;
	private final cg0 adsListener;
	private final zzbyk config;

	/**
	 * Wrap the {@code adsListener} to apply common navigation handling logic.
	 * If {@code config} is null, an empty disabled config is used instead.
	 *
	 * @param context Used when sending navigation pings.
	 */
	public NavigationHandler(Context context, cg0 adsListener, zzbyk config) {
		this.context = context;
		this.adsListener = adsListener;
		this.config = config != null ? config : new zzbyk(false, Collections.emptyList());
	}

	/**
	 * Follow the NavigationEvent when appropriate.
	 *
	 * This will notify the {@code adsListener} if present.
	 * Otherwise each configured navigation ping is sent.
	 *
	 * @param destinationUrl Will be URI encoded when included in pings.
	 */
	public final void navigate(String destinationUrl) {
		if (isEnabled()) {
			// A null URL becomes an empty string before it is passed on or encoded.
			destinationUrl = destinationUrl != null ? destinationUrl : "";
			if (adsListener != null) {
				// When a listener exists it gets the URL, and no pings are sent.
				adsListener.b(
						destinationUrl,
						null,
						3
				);
			} else if (config.c) {
				List<String> navigationUrls = config.h;
				if (navigationUrls != null) {
					for (String pingTemplate : navigationUrls) {
						// Empty or null templates are skipped rather than opened.
						if (!TextUtils.isEmpty(pingTemplate)) {
							// The destination is URI-encoded before substitution, so characters
							// such as & or ? cannot split the ping's query. Every {NAVIGATION_URL}
							// occurrence is replaced.
							String url = pingTemplate.replace("{NAVIGATION_URL}", Uri.encode(destinationUrl));
							ServiceLocator.getUrlOpener();
							UrlOpener.open(
									context,
									"",
									url
							);
						}
					}
				}
			}
		}
	}

	private boolean isEnabled() {
		// adsListener.a() is only consulted when a listener exists; otherwise the config alone
		// decides.
		return (adsListener != null && adsListener.a().l) || config.c;
	}

	/** Prevent duplicate handling of navigation events. */
	public final void markHandled() {
		handled = true;
	}

	public final boolean isDone() {
		// Done when navigation is disabled or markHandled was called; handled is never reset.
		return !isEnabled() || handled;
	}
}
