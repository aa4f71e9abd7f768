/*
 * Holds the shared log tag, which Logger copies once into its TAG field.
 */
package app.log;

public class LogTag {
  private static String tag = "UnifiedEmail";

  public static String getTag() {
    return tag;
  }

  public static void setTag(String tag) {
    LogTag.tag = tag;
  }
}
