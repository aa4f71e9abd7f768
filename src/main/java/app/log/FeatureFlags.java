package app.log;

/**
 * Masked updates of bit-flag columns. The value written to the provider is an expression over the
 * column itself, "(column & ~clear) | set", so the provider keeps every other bit as it is.
 */
public final class FeatureFlags {

  /**
   * The two masks of a splat update: start holds the bits to set, end the bits to clear.
   */
  public static final class SplatPair {
    public final long start;
    public final long end;

    public SplatPair(long start, long end) {
      this.start = start;
      this.end = end;
    }
  }

  private FeatureFlags() {
  }

  /**
   * Returns the update of column that sets the bits of set and clears the bits of clear.
   */
  public static String buildMaskedUpdate(String column, long set, long clear) {
    return "(" + column + " & ~" + clear + ") | " + set;
  }

  public static String getFlag(String column, long set, long clear) {
    return buildMaskedUpdate(column, set, clear);
  }

  public static String formatSplat(String column, long start, long end) {
    return buildMaskedUpdate(column, start, end);
  }

  /**
   * Reads back a value written by formatSplat. A plain number replaces the whole column (all
   * bits cleared, its bits set); anything else changes nothing.
   */
  public static SplatPair parseSplat(String column, String value) {
    if (value == null) {
      return new SplatPair(0L, 0L);
    }
    String text = value.trim();
    String prefix = "(" + column + " & ~";
    int close = text.indexOf(") | ");
    try {
      if (text.startsWith(prefix) && close > prefix.length()) {
        long clear = Long.parseLong(text.substring(prefix.length(), close).trim());
        long set = Long.parseLong(text.substring(close + 4).trim());
        return new SplatPair(set, clear);
      }
      return new SplatPair(Long.parseLong(text), -1L);
    } catch (NumberFormatException e) {
      Logger.warn("FeatureFlags", "Unreadable value for %s: %s", column, value);
      return new SplatPair(0L, 0L);
    }
  }
}
