package app.log;

import android.os.SystemClock;

/**
 * A source of milliseconds, so timing rules can be driven by a stand-in clock.
 */
public interface Clock {
  /** Milliseconds since boot, not counting deep sleep. */
  Clock SYSTEM = SystemClock::uptimeMillis;

  long now();
}
