package app.device;

import app.log.LogTag;

/**
 * Values are fixed at class load, with every logging switch off.
 */
public class LogConfig {

  public static final String logTag;

  public static final boolean loggingEnabled;
  public static final boolean verboseLogging;
  public static final boolean debugMode;

  static {
    logTag = LogTag.getTag();
    loggingEnabled = false;
    debugMode = false;
    verboseLogging = false;
  }
}
