package app.log;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Tools for providing fallback strings.
 */

public final class StringFallbacks {

  /**
   * Returns the first non empty string from the set provided.
   * If all of the values are empty, returns the empty string instead.
   */
  public static String firstNonEmpty(String s1, String s2, String s3,
                                     String s4, String s5, String s6) {
    if (!TextUtils.isEmpty(s1)) {
      return s1;
    } else if (!TextUtils.isEmpty(s2)) {
      return s2;
    } else if (!TextUtils.isEmpty(s3)) {
      return s3;
    } else if (!TextUtils.isEmpty(s4)) {
      return s4;
    } else if (!TextUtils.isEmpty(s5)) {
      return s5;
    } else if (!TextUtils.isEmpty(s6)) {
      return s6;
    } else {
      return "";
    }
  }

  public static final Pattern EMPTY_PATTERN = Pattern.compile("");

}
