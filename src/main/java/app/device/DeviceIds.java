/*
 * Supplies device facts: a persistent device id, the app's target SDK, and platform checks based
 * on build brand, class presence and a system property. The id is read from an app-internal file
 * or, when that is missing, empty or unreadable, built from a hashed serial number or ANDROID_ID
 * (via getHardwareId and SystemProperties) or from the clock, then written back. The id, target
 * SDK, hijack check and services check are each kept in a static field after first computation;
 * only getDeviceId is synchronized.
 */
package app.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;

import app.log.Logger;
import app.log.AccountUtils;

public class DeviceIds {
  private static Boolean cachedHijacked;
  private static Boolean cachedGoogleServices;
  /**
   * -1 means not yet read; it stays -1 if getApplicationInfo returns null, so the lookup repeats
   * on the next call.
   */
  private static int cachedTargetSdk = -1;
  /**
   * Set only when readOrCreateDeviceId returns; a thrown IOException leaves it null so the next
   * call retries.
   */
  private static String cachedDeviceId;

  // Reads the id persisted in the "deviceName" file, or creates and stores a new one.
  private static String readOrCreateDeviceId(Context ctx) throws IOException {
    if (ctx == null) {
        throw new IllegalStateException("getDeviceId requires a Context");
    }

    BufferedReader deviceIdReader;
    // getFileStreamPath resolves the name inside the app's internal files directory; the file need
    // not exist yet.
    File deviceIdFile = ctx.getFileStreamPath("deviceName");
    if (deviceIdFile.exists()) {
      if (deviceIdFile.canRead()) {
        deviceIdReader = new BufferedReader(new FileReader(deviceIdFile), 128);
        String deviceName;
        try {
          deviceName = deviceIdReader.readLine();
        }
        finally {
          deviceIdReader.close();
        }
        // readLine gives null only for a file with no characters; such a file is deleted and a
        // fresh id is written below.
        if (deviceName != null) {
          return deviceName;
        }
        else if (!deviceIdFile.delete()) {
          Logger.error(LogConfig.logTag, "Can't delete null deviceName file; try overwrite.");
        }
      }
      else {
        String tag = LogConfig.logTag;
        Logger.warn(tag, deviceIdFile.getAbsolutePath() + ": File exists, but can't read?  Trying to remove.");
        if (!deviceIdFile.delete())
          Logger.warn(tag, "Remove failed. Tring to overwrite.");
      }
    }

    // FileWriter truncates an existing file, so this also replaces one that could not be deleted.
    BufferedWriter deviceIdWriter = new BufferedWriter(new FileWriter(deviceIdFile), 128);
    String hardwareId = getHardwareId(ctx);
    // Example: a hardware hash h gives "androidc" + h; with no hash, a clock reading of 12345
    // gives "android12345".
    String id = (hardwareId != null ? "androidc" + hardwareId : "android" + System.currentTimeMillis());
    deviceIdWriter.write(id);
    deviceIdWriter.close();
    return id;
  }


  public static synchronized String getDeviceId(Context ctx) throws IOException {
    if (cachedDeviceId == null) {
      cachedDeviceId = readOrCreateDeviceId(ctx);
    }

    return cachedDeviceId;
  }

  public static int getTargetSdkVersion(Context context) {
    if (cachedTargetSdk == -1) {
      PackageManager pm = context.getPackageManager();
      try {
        ApplicationInfo info = pm.getApplicationInfo(context.getApplicationContext().getPackageName(), 0);
        if (info != null) {
          cachedTargetSdk = info.targetSdkVersion;
        }
      }
      catch (Exception e) {
        // getApplicationInfo throws NameNotFoundException for an unknown package; that or any
        // other exception falls back to the platform SDK, which is then cached.
        Logger.warn(LogConfig.logTag, "Error getting targetSDK, using platform SDK instead.");
        cachedTargetSdk = Build.VERSION.SDK_INT;
      }
    }

    return cachedTargetSdk;
  }

  public static boolean isBlackBerry() {
    return "blackberry".equals(Build.BRAND);
  }

  /**
   * On the vendor's own devices the modules ship with the system, where they may be disabled
   * without being missing; ConciergeManager accepts them there.
   */
  public static boolean allowsDisabledModules() {
    return isBlackBerry();
  }

  /**
   * On the vendor's own devices ConciergeManager does not ask for the INTERNET grant.
   */
  public static boolean isInternetCheckExempt() {
    return isBlackBerry();
  }

  /**
   * The name CursorItemClassifier uses for isBlackBerry.
   */
  public static boolean isVendorDevice() {
    return isBlackBerry();
  }

  public static boolean isHijacked() {
    if (cachedHijacked == null) {
      try {
        Class.forName("com.apperian.hijack.HijackApplication");
        cachedHijacked = true;
      }
      catch (ClassNotFoundException cnfe) {
        cachedHijacked = false;
      }
    }

    return cachedHijacked;
  }

  public static boolean isGoogleDevice() {
    return !isHijacked() && isGoogleServicesEnabled();
  }

  public static boolean isGoogleServicesEnabled() {
    if (cachedGoogleServices == null) {
      try {
        Class<?> clazz = Class.forName("android.os.SystemProperties");
        Method getMethod = clazz.getMethod("get", String.class);
        // Any value other than "disabled", including an empty or null result, counts as enabled.
        cachedGoogleServices = !"disabled".equals((String) getMethod.invoke(null, "ro.product.google.services"));
      }
      catch (Exception e) {
        // Reflection failures also default to enabled and are cached, so the property is not read
        // again.
        cachedGoogleServices = true;
      }
    }

    return cachedGoogleServices;
  }


  public static String getHardwareId(Context context) {
      String serialNumber = null;
      try {
          // SystemProperties wraps reflective failures as UnsupportedOperationException;
          // swallowing it leaves serialNumber null so the settings fallback runs.
          serialNumber = SystemProperties.getSystemProperty("ro.serialno");
      } catch (UnsupportedOperationException e) {
      }
      if (TextUtils.isEmpty(serialNumber)) {
          serialNumber = android.provider.Settings.Secure.getString(
                  context.getContentResolver(),
                  android.provider.Settings.Secure.ANDROID_ID
          );
          if (serialNumber == null) {
              // With no serial and no ANDROID_ID, readOrCreateDeviceId falls back to a time-based
              // id.
              return null;
          }
      }

      return AccountUtils.hash(serialNumber);
  }
}
