package app.log;

/**
 * Array helpers.
 */
public final class ArrayUtils {
  private ArrayUtils() {
  }

  /**
   * Returns first followed by each of rest, in order.
   */
  public static String[] concat(String[] first, String[]... rest) {
    int length = first.length;
    for (String[] array : rest) {
      length += array.length;
    }
    String[] result = new String[length];
    System.arraycopy(first, 0, result, 0, first.length);
    int offset = first.length;
    for (String[] array : rest) {
      System.arraycopy(array, 0, result, offset, array.length);
      offset += array.length;
    }
    return result;
  }
}
