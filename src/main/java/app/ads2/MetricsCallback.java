/*
 * Adapts x53 load callbacks into calls on the owning MetricsReporter's tracker, turning each start
 * timestamp into an elapsed duration by the wall clock.
 */
package app.ads2;

import com.google.android.gms.internal.ads.x53;

final class MetricsCallback implements x53 {
	final MetricsReporter owner;
	@Override public final void a(int bytesRead, long loadStartTime, String failureDescription) {
		// Elapsed time is now minus the start, so a load that started at 1000 ms and is reported
		// at 1250 ms records 250.
		MetricsReporter.getTracker(owner).trackFailure(bytesRead, System.currentTimeMillis() - loadStartTime, failureDescription);
	}
	@Override public final void b(int statusCode, long loadStartTime) {
		MetricsReporter.getTracker(owner).trackLatency(statusCode, System.currentTimeMillis() - loadStartTime);
	}
	MetricsCallback(MetricsReporter owner) {
		this.owner = owner;
	}
}
