package app.log;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.CrossProfileApps;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.UserManager;

import java.util.HashMap;
import java.util.Map;

/**
 * What this device, its platform and the installed companion offer.
 */
public final class DeviceUtils {
  private static final String COMPANION_PACKAGE = "com.garrobex.infrastructure";
  private static final String MESSAGE_AUTHORITY = "com.garrobex.message.provider";
  private static final Uri MESSAGE_URI = Uri.parse("content://" + MESSAGE_AUTHORITY + "/message");
  private static final Uri CONVERSATION_URI = Uri.parse("content://" + MESSAGE_AUTHORITY + "/conversation");
  private static final Uri CATEGORY_URI = Uri.parse("content://" + MESSAGE_AUTHORITY + "/category");
  private static final String EXTENDED_COLUMN = "priority_state";

  /** Probe answers of the companion's message provider, kept while the same resolver serves. */
  private static final Map<String, Boolean> probes = new HashMap<>();
  private static ContentResolver probedResolver;

  private DeviceUtils() {
  }

  /**
   * Whether this app may reach the other profile's providers: from API 30 the platform's
   * cross-profile grant, on API 29 whether a profile to reach is there.
   */
  public static boolean isCrossProfileAllowed(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return true;
    }
    CrossProfileApps apps = context.getSystemService(CrossProfileApps.class);
    if (apps == null) {
      return false;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      return apps.canInteractAcrossProfiles();
    }
    return !apps.getTargetUserProfiles().isEmpty();
  }

  /**
   * From API 29 a service may not start activities from the background, so intents go out through
   * a sender the hybrid agent makes; before that the agent is asked to start them itself.
   */
  public static boolean supportsIntentSender(Context context) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
  }

  /**
   * Whether the companion's message provider serves the extended (priority) columns.
   */
  public static boolean isExtendedProjectionSupported(Context context) {
    return hasColumn(context, MESSAGE_URI, EXTENDED_COLUMN);
  }

  public static boolean useExtendedProjection(Context context) {
    return isExtendedProjectionSupported(context);
  }

  /**
   * Whether the companion's conversation table has the extended (priority) columns.
   */
  public static boolean isExtendedSchemaAvailable(Context context) {
    return hasColumn(context, CONVERSATION_URI, EXTENDED_COLUMN);
  }

  /**
   * Whether the companion serves message categories.
   */
  public static boolean isEnabled(Context context) {
    return hasColumn(context, CATEGORY_URI, null);
  }

  public static boolean areCategoriesEnabled(Context context) {
    return isEnabled(context);
  }

  /** A tablet: the narrowest side is at least 600dp. */
  public static boolean isTablet(Context context) {
    return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
  }

  /** The tablet layout: the current width is at least 600dp. */
  public static boolean isTabletLayout(Context context) {
    return context.getResources().getConfiguration().screenWidthDp >= 600;
  }

  public static boolean isLargeScreen(Context context) {
    int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /**
   * Light and dark flavours follow the platform's dark theme, which came with API 29.
   */
  public static boolean supportsThemeFlavour(Context context) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
  }

  /**
   * Exchange (EWS) accounts are set up by the companion.
   */
  public static boolean supportsEws(Context context) {
    try {
      context.getPackageManager().getPackageInfo(COMPANION_PACKAGE, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Whether the companion has its attachment disambiguation screen.
   */
  public static boolean supportsDisambiguation(Context context) {
    try {
      context.getPackageManager().getActivityInfo(new ComponentName(COMPANION_PACKAGE,
          "com.garrobex.email.attachment.ui.AttachmentDisambiguationActivity"), 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Whether the device's administrator restricts this user.
   */
  public static boolean isRestricted(Context context) {
    UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    return userManager != null && !userManager.getUserRestrictions().isEmpty();
  }

  /**
   * Asks the provider for no rows and reads the columns it gives; column null only asks whether
   * the path is served.
   */
  private static boolean hasColumn(Context context, Uri uri, String column) {
    if (context.getPackageManager().resolveContentProvider(uri.getAuthority(), 0) == null) {
      return false;
    }
    ContentResolver resolver = context.getApplicationContext().getContentResolver();
    String key = uri + "#" + column;
    synchronized (probes) {
      if (resolver != probedResolver) {
        probes.clear();
        probedResolver = resolver;
      }
      Boolean known = probes.get(key);
      if (known != null) {
        return known;
      }
    }
    boolean found = false;
    try (Cursor cursor = resolver.query(uri, null, "_id = ?", new String[] {"-1"}, null)) {
      if (cursor != null) {
        found = column == null || cursor.getColumnIndex(column) >= 0;
      }
    } catch (RuntimeException e) {
      Logger.warn("DeviceUtils", e, "Probe of %s failed", uri);
    }
    synchronized (probes) {
      probes.put(key, found);
    }
    return found;
  }
}
