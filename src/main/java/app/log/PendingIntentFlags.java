/*
 * Adds FLAG_IMMUTABLE on Android S and later unless FLAG_MUTABLE is already set; there, 0 becomes
 * FLAG_IMMUTABLE, and older releases get the flags unchanged.
 */
package app.log;

import android.app.PendingIntent;
import android.os.Build;

public class PendingIntentFlags {

  public static int withPendingIntentFlags(int flags) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if ((flags & PendingIntent.FLAG_MUTABLE) > 0) {
        return flags;
      }
      flags |= PendingIntent.FLAG_IMMUTABLE;
    }
    return flags;

  }
}
