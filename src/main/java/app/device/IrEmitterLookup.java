/*
 * Maps the running device to an IR emitter type using a fixed two-level table keyed by
 * manufacturer and then device codename. getEmitterType lower-cases Build.MANUFACTURER and
 * Build.DEVICE and looks them up in turn, returning UNKNOWN when either key is missing.
 */
package app.device;

import android.os.Build;

import com.google.common.collect.ImmutableMap;

import java.util.Locale;

public final class IrEmitterLookup {

  /**
   * NONE is declared but never returned by getEmitterType, since no table entry holds it.
   */
  public enum EmitterType {
      UNKNOWN,
      NONE,
      MONOCHROMATIC,
      RGB,
      RYG
  }

  // Manufacturer -> (device -> emitter type), all keys lower-cased.
  private static final ImmutableMap<String, ImmutableMap> deviceTable =
      ImmutableMap.<String, ImmutableMap>builder()
          .put("blackberry".toLowerCase(Locale.US),
            ImmutableMap.<String, EmitterType>builder()
                .put("venice".toLowerCase(Locale.US), EmitterType.RGB)
                .put("hamburg".toLowerCase(Locale.US), EmitterType.MONOCHROMATIC)
                .put("argon".toLowerCase(Locale.US), EmitterType.MONOCHROMATIC)
                .put("bbc100".toLowerCase(Locale.US), EmitterType.RYG)
                .put("bbb100".toLowerCase(Locale.US), EmitterType.RGB)
                .put("bbd100".toLowerCase(Locale.US), EmitterType.RGB)
                .put("bbf100".toLowerCase(Locale.US), EmitterType.RGB)
                .build())
          .put("Nubia".toLowerCase(Locale.US),
            ImmutableMap.<String, EmitterType>builder()
                .put("bbc100".toLowerCase(Locale.US), EmitterType.RYG)
                .build())
          .put("Huawei".toLowerCase(Locale.US),
            ImmutableMap.<String, EmitterType>builder()
                .put("angler".toLowerCase(Locale.US), EmitterType.RGB)
                .build())
          .put("LGE".toLowerCase(Locale.US),
            ImmutableMap.<String, EmitterType>builder()
                .put("p1".toLowerCase(Locale.US), EmitterType.RGB)
                .put("bullhead".toLowerCase(Locale.US), EmitterType.RGB)
                .build())
          .put("motorola".toLowerCase(Locale.US),
            ImmutableMap.<String, EmitterType>builder()
                .put("shamu".toLowerCase(Locale.US), EmitterType.RGB)
                .build())
          .put("samsung".toLowerCase(Locale.US),
            ImmutableMap.<String, EmitterType>builder()
                .put("zeroflte".toLowerCase(Locale.US), EmitterType.RGB)
                .put("zerolte".toLowerCase(Locale.US), EmitterType.RGB)
                .put("tblte".toLowerCase(Locale.US), EmitterType.RGB)
                .build())
          .put("TCL Communication Ltd.".toLowerCase(Locale.US),
            ImmutableMap.<String, EmitterType>builder()
                .put("bbb100".toLowerCase(Locale.US), EmitterType.RGB)
                .build())
          .build();


  /**
   * Example: manufacturer "ACME" and device "X1" are looked up as "acme" and "x1"; a listed
   * manufacturer with an unlisted device still yields UNKNOWN rather than NONE.
   */
  public static EmitterType getEmitterType() {
    EmitterType type = EmitterType.UNKNOWN;
    // Locale.US keeps lower-casing independent of the user's locale, where a rule such as the
    // Turkish dotless i would otherwise change "I" and break matches against the table keys.
    if (deviceTable.containsKey(Build.MANUFACTURER.toLowerCase(Locale.US))) {
      ImmutableMap<String, EmitterType> manufacturerDevices
          = deviceTable.get(Build.MANUFACTURER.toLowerCase(Locale.US));

      if (manufacturerDevices.containsKey(Build.DEVICE.toLowerCase(Locale.US))) {
        type = manufacturerDevices.get(Build.DEVICE.toLowerCase(Locale.US));
      }
    }
    return type;
  }

}
