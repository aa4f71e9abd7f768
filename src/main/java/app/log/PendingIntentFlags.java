package app.log;

import android.os.Build;

public class PendingIntentFlags {

  public static int withPendingIntentFlags(int flags) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      int FLAG_MUTABLE = 1<<25; // PendingIntent.FLAG_MUTABLE
      int FLAG_IMMUTABLE = 1<<26; // PendingIntent.FLAG_IMMUTABLE
      if ((flags & FLAG_MUTABLE) > 0) {
        return flags;
      }
      flags |= FLAG_IMMUTABLE;
    }
    return flags;

  }
}
