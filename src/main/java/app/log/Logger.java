/*
 * Wraps the platform Log with level checks, printf-style formatting and value redaction. Each
 * level method asks isLoggable(tag, level), which accepts when the given tag, the shared TAG or an
 * override allows the level. Only then does it format through formatMessage, which adds the cached
 * profile serial once loadUserSerialNumber has set it. The redact helpers hash values to a short
 * SHA-256 hex prefix unless isLoggable(tag) permits raw output. logIntent dumps an Intent's
 * fields, extras, flags and categories at verbose level.
 */
package app.log;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class Logger {
  /**
   * This is copied from LogTag once, when this class is initialized, and a later LogTag.setTag
   * call does not change it. So setTag must run before Logger is first used if it is to affect
   * this fallback tag.
   */
  public static final String TAG = LogTag.getTag();
  private static final Pattern GMT_OFFSET_PATTERN = Pattern.compile("GMT([-+]\\d{4})$");

  // Cached current user serial number, prefixed to log messages
  private static long userSerialNumber = -1;

  /**
   * Null means no override. When set, it alone decides isLoggable(tag), and a true value makes
   * isLoggable(tag, level) pass as its last fallback.
   */
  private static Boolean overrideEnabled = null;

  /**
   * Each level method returns what the platform Log call returns, or 0 when the level is filtered
   * out, in which case the message is never formatted.
   */
  public static int debug(String tag, String fmt, Object... args) {
    if (isLoggable(tag, Log.DEBUG)) {
      return Log.d(tag, formatMessage(fmt, args));
    }
    return 0;
  }

  public static int log(String tag, String message) {
    // Passing the message as the argument of "%s" keeps any '%' in it from being read as a format
    // directive, so "50% done" is logged as is.
    return debug(tag, "%s", message);
  }

  public static int debug(String tag, Throwable t, String fmt, Object... args) {
    if (isLoggable(tag, Log.DEBUG)) {
      return Log.d(tag, formatMessage(fmt, args), t);
    }
    return 0;
  }

  public static int error(String tag, String fmt, Object... args) {
    if (isLoggable(tag, Log.ERROR)) {
      return Log.e(tag, formatMessage(fmt, args));
    }
    return 0;
  }

  public static int error(String tag, Throwable t, String fmt, Object... args) {
    if (isLoggable(tag, Log.ERROR)) {
      return Log.e(tag, formatMessage(fmt, args), t);
    }
    return 0;
  }

  /** An exception caught and logged as an error. */
  public static int exception(String tag, Throwable t, String fmt, Object... args) {
    return error(tag, t, fmt, args);
  }

  /**
   * Renders at most the first five bytes as lowercase, zero-padded hex, so a 32-byte digest
   * becomes 10 characters; for example, bytes 0x0A and 0xFF give "0aff".
   */
  private static String toHex(byte bytes[]) {
    // Only the first bytes of the digest are logged
    final int BYTES_TO_LOG = 5;
    final StringBuffer hex = new StringBuffer(bytes.length * 2);
    final int length = Math.min(bytes.length, BYTES_TO_LOG);

    for (int i = 0; i < length; i++) {
      // Masking with 0xFF turns a negative byte such as -1 into 255 before conversion.
      final int byt = bytes[i] & 0xFF;
      // Values below 16 get a leading zero so that each byte takes exactly two characters.
      if (byt < 0x10) {
        hex.append("0");
      }
      hex.append(Integer.toString(byt, 16));
    }

    return hex.toString();
  }

  /**
   * The profile prefix is added before formatting, so it becomes part of the format string; with
   * serial 10, ("id %d", 5) gives "(profile 10) id 5".
   */
  static String formatMessage(String fmt, Object... args) {
    try {
      if (userSerialNumber != -1) {
        fmt = "(profile " + userSerialNumber + ") " + fmt;
      }

      // Locale.US keeps number formatting the same whatever the device locale is.
      fmt = String.format(Locale.US, fmt, args);
    } catch (Exception e) {
      // A format failure returns the unformatted string, with any prefix, instead of throwing. A
      // null fmt with no prefix fails inside String.format and comes back as "null".
      Log.e(TAG, "Exception occurred when logging", e);
      if (fmt == null) {
        fmt = "null";
      }
    }

    return fmt;
  }

  public static String getCallerInfo() {
    StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
    StackTraceElement element = stackTraceElements[3];
    return String.format(Locale.US, "", element.getClassName(), element.getMethodName(), element.getFileName(),
        element.getLineNumber());
  }

  public static int info(String tag, String fmt, Object... args) {
    if (isLoggable(tag, Log.INFO)) {
      return Log.i(tag, formatMessage(fmt, args));
    }
    return 0;
  }

  public static int info(String tag, Throwable t, String fmt, Object... args) {
    if (isLoggable(tag, Log.INFO)) {
      return Log.i(tag, formatMessage(fmt, args), t);
    }
    return 0;
  }

  public static boolean isRestricted() {
    return false;
  }

  /**
   * The serial is loaded only once, with -1 as the unset marker. A null context or a missing
   * UserManager leaves it at -1, so a later call can try again.
   */
  public static void loadUserSerialNumber(Context context) {
    if (userSerialNumber == -1 && context != null) {
      final UserManager userManager = (UserManager)context.getSystemService(Context.USER_SERVICE);
      if (userManager != null) {
        userSerialNumber = userManager.getSerialNumberForUser(android.os.Process.myUserHandle());
      }
    }
  }

  /**
   * Used by the redact helpers. The override, when set, wins outright; otherwise debug level must
   * be loggable for the given tag or for the shared TAG.
   */
  protected static boolean isLoggable(String tag) {
    if (overrideEnabled != null) {
      return overrideEnabled.booleanValue();
    }

    if (isRestricted()) {
      return false;
    }
    boolean result = android.util.Log.isLoggable(tag, android.util.Log.DEBUG);
    if (!result) {
      result = android.util.Log.isLoggable(TAG, android.util.Log.DEBUG);
    }
    return result;
  }

  protected static boolean isOverrideEnabled() {
    return overrideEnabled != null ? overrideEnabled.booleanValue() : false;
  }

  /**
   * Accepts when the level is loggable for the given tag, else for the shared TAG, else when the
   * override is true. Levels below VERBOSE are rejected before any of these checks.
   */
  public static boolean isLoggable(String tag, int level) {
    if (Log.VERBOSE > level) {
      return false;
    }

    // Tags longer than 23 characters are cut to their first 22 before the platform check, so a
    // 30-character tag is checked as its first 22.
    if (tag != null && tag.length() > 23) {
      tag = tag.substring(0, 22);
    }
    boolean result = Log.isLoggable(tag, level);
    if (!result) {
      result = Log.isLoggable(TAG, level);
    }
    if (!result) {
      result = isOverrideEnabled();
    }
    return result;
  }

  /**
   * The summary line goes out at info level by itself. The details below are produced only when
   * verbose logging is allowed for the tag.
   */
  public static void logIntent(final String tag, Intent intent, String fmt, Object... args) {
    Logger.info(tag, fmt, args);
    if (!Logger.isLoggable(tag, Log.VERBOSE)) {
      return;
    }
    if (!isRestricted()) {
      if (intent == null) {
        Logger.verbose(tag, "|   Intent is null!");
        return;
      }
      Logger.verbose(tag, "|      getAction(): %s", intent.getAction());
      Logger.verbose(tag, "|   getComponent(): %s", intent.getComponent());
      Logger.verbose(tag, "|        getData(): %s", intent.getData());
      Logger.verbose(tag, "|     getPackage(): %s", intent.getPackage());
      Logger.verbose(tag, "|      getScheme(): %s", intent.getScheme());
      Logger.verbose(tag, "|        getType(): %s", intent.getType());

      BaseBundle bundle = intent.getExtras();
      if (bundle != null) {
        for (String key : bundle.keySet()) {
          Object value = bundle.get(key);
          StringBuilder logValue = new StringBuilder();
          // Matches any array of a reference type, such as String[], because Java arrays are
          // covariant; primitive arrays fall through to toString below.
          if (objectArrayClass.isInstance(value)) {
            //it's object array
            Object[] areValues = (Object[])value;
            logValue.append("[");
            // first tracks whether a separator is needed, so three values log as "[a, b, c]" and
            // null elements log as "null".
            for (int i = 0, first = 1; i < areValues.length; i++) {
              if (first != 0) {
                first = 0;
              } else {
                logValue.append(", ");
              }
              logValue.append(areValues[i] != null ? areValues[i].toString() : "null");
            }
            logValue.append("]");
          } else {
            logValue.append(value != null ? value.toString() : "null");
          }
          Logger.verbose(tag, "|            extra: %s=%s (%s)", key, logValue.toString(),
              value != null ? value.getClass() : "null");
        }
      }

      // Finds flag names by reflection over Intent's declared fields whose names start with FLAG_,
      // and logs each one whose bits overlap the intent's flags.
      Field[] fields = Intent.class.getDeclaredFields();
      int intentFlags = intent.getFlags();
      for (Field field : fields) {
        if (!field.getName().startsWith("FLAG_")) {
          continue;
        }

        try {
          int flag = field.getInt(null);
          // A multi-bit constant is listed when any one of its bits is set, not only when all of
          // them are.
          if ((intentFlags & flag) != 0) {
            Logger.verbose(tag, "|             flag: %s (0x%s)", field.getName(), Integer.toHexString(flag));
          }
        } catch (IllegalArgumentException ex) {
          // Not interested in non "human" accessible fields
        } catch (IllegalAccessException ex) {
          // Not interested in non "human" accessible fields
        }
      }

      Set<String> categories = intent.getCategories();
      if (categories != null) {
        for (String category : categories) {
          Logger.verbose(tag, "|         category: %s", category);
        }
      }
    }
  }

  /**
   * Hash email addresses for logging unless logging is enabled
   */
  public static String redactEmailAddress(String tag, String emailAddress) {
    // Empty or null input gives "" before any logging check is made.
    if (TextUtils.isEmpty(emailAddress)) {
      return "";
    }

    if (isLoggable(tag)) {
      // override in place -- do not redact
      return emailAddress;
    }

    String result = "";
    // Splits at the last '@': the part before it is hashed, while the '@' and the domain stay
    // readable, and the result is wrapped in '#'. For example, "a@b@host" keeps "@host" and hashes
    // "a@b". Without an '@', the whole value is hashed.
    int indexOfAt = emailAddress.lastIndexOf("@");

    if (indexOfAt == -1) {
      result += hashValue(emailAddress);
    } else {
      String local = emailAddress.substring(0, indexOfAt);
      String domain = emailAddress.substring(indexOfAt);

      result += hashValue(local);
      result += domain;
    }

    return "#" + result + "#";
  }

  /**
   * Hash values for logging unless logging is enabled
   */
  public static String redactValue(String tag, String value) {
    if (TextUtils.isEmpty(value)) {
      return "";
    }

    if (isLoggable(tag)) {
      // override in place -- do not redact
      return value;
    }

    // Unlike redactEmailAddress, this returns the hash without '#' markers.
    return hashValue(value);
  }

  // Not public - there are redact* helpers above
  private static String hashValue(String value) {
    // The bytes use the platform default charset, so the hash of non-ASCII text depends on that
    // charset.
    byte[] bytes = String.valueOf(value).getBytes();
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      // SHA-256 is guaranteed to be there, but just in case - default to
      // just using the hashcode
      return "" + value.hashCode();
    }
    md.update(bytes);
    byte[] hash = md.digest();
    // Only the first five digest bytes are kept, giving 10 hex characters; the fallback above
    // returns a decimal hashCode, which has a different form.
    return toHex(hash);
  }

  public static int verbose(String tag, String fmt, Object... args) {
    if (isLoggable(tag, Log.VERBOSE)) {
      return Log.v(tag, formatMessage(fmt, args));
    }
    return 0;
  }

  public static int warn(String tag, String fmt, Object... args) {
    if (isLoggable(tag, Log.WARN)) {
      return Log.w(tag, formatMessage(fmt, args));
    }
    return 0;
  }

  public static int warn(String tag, Throwable t, String fmt, Object... args) {
    if (isLoggable(tag, Log.WARN)) {
      return Log.w(tag, formatMessage(fmt, args), t);
    }
    return 0;
  }

  public static int wtf(String tag, String fmt, Object... args) {
    // Passing a new Error records the stack at this call, so the report shows where wtf was called
    // from.
    return Log.wtf(tag, formatMessage(fmt, args), new Error());
  }

  public static int wtf(String tag, Throwable t, String fmt, Object... args) {
    return Log.wtf(tag, formatMessage(fmt, args), t);
  }

  /**
   * Object[]'s class, which logIntent uses to detect arrays among Intent extras.
   */
  private static final Class<?> objectArrayClass = (new Object[0]).getClass();
}
