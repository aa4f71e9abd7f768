/*
 * Builds notifications for foreground services and starts services in the foreground.
 * createNotification makes a low-importance channel the first time it sees a package. It then
 * builds a notification with a boolean extra and, when asked, a content intent that launches the
 * app. getNotification and startForegroundWithDefaultNotification accept only one fixed package
 * and share one cached notification, and the start methods use the package name's hashCode as the
 * notification id. startForegroundServiceSafely returns null instead of throwing when the platform
 * refuses the start.
 */
package app.log;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.device.DrawableResIds;
import res.StringResIds;

import java.util.HashSet;

/**
 * A helper to build a [Notification] for fg services based on app resources.
 */
public final class NotificationHelper {
  /**
   * Holds the package names whose channel this process has created. A name is added only after the
   * manager was found, so a null manager means the next call tries again. The set is keyed by
   * package alone, so a later call for the same package with another channel id creates no
   * channel.
   */
  private static HashSet<String> createdChannelPackages = new HashSet<>();

  /**
   * Built on the first getNotification call and returned unchanged afterwards, whatever context
   * later calls pass.
   */
  private static Notification cachedNotification = null;

  /**
   * Returns a [Notification] for this context. The calling context must be
   * the BBCI context.
   */
  public static Notification getNotification(Context context) {
    // Any other package name throws IllegalStateException before anything is built.
    if (!"com.garrobex.infrastructure".equals(context.getPackageName())) {
      throw new IllegalStateException("getNotification called from a non " +
          "BBCI context");
    }
    if (cachedNotification == null) {
      cachedNotification = createNotification(context,
          StringResIds.serviceChannelId,
          StringResIds.serviceChannelName,
          StringResIds.serviceNotificationTitle,
          StringResIds.serviceNotificationText,
          DrawableResIds.placeholderId,
          false);
    }
    return cachedNotification;
  }

  public static Notification buildClickableNotification(Context context,
                                                        int channelId,
                                                        int channelName,
                                                        int title,
                                                        int text,
                                                        int icon) {
    // Goes through the same channel setup as the default notification, but tapping this one opens
    // the app's launch activity.
    return NotificationHelper.createNotification(context,
                                                channelId,
                                                channelName,
                                                title,
                                                text,
                                                icon,
                                                true);
  }

  private static Notification createNotification(Context context,
                                                 int channelId,
                                                 int channelName,
                                                 int contentTitle,
                                                 int contentText,
                                                 int smallIcon,
                                                 boolean contentCanBeClicked) {
    if (!createdChannelPackages.contains(context.getPackageName())) {
      NotificationManager manager =
          (NotificationManager)context.getSystemService(
              Context.NOTIFICATION_SERVICE);
      if (manager != null) {
        NotificationChannel channel = new NotificationChannel(
            context.getString(channelId),
            context.getString(channelName),
            NotificationManager.IMPORTANCE_LOW);
        // The channel has low importance and shows no launcher badge.
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
        createdChannelPackages.add(context.getPackageName());
      }
    }

    // A one-entry bundle holding a boolean extra set to true, which is merged into the
    // notification's extras.
    Bundle extras = new Bundle(1);
    extras.putBoolean("com.garrobex.hideable", true);

    Notification.Builder builder =
        new Notification.Builder(
            context, context.getString(channelId))
        .setContentTitle(context.getString(contentTitle))
        .setContentText(context.getString(contentText))
        .setSmallIcon(smallIcon)
        .addExtras(extras);

    if (contentCanBeClicked) {
      Intent appIntent = context.getPackageManager()
          .getLaunchIntentForPackage(context.getPackageName());
      // Uses request code 0 and the flags from PendingIntentFlags, which add FLAG_IMMUTABLE on
      // Android S and later unless FLAG_MUTABLE was passed.
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, appIntent,
          PendingIntentFlags.withPendingIntentFlags(0));
      // Auto-cancel is off, so tapping the notification leaves it in place.
      builder.setAutoCancel(false).setContentIntent(pendingIntent);
    }

    return builder.build();
  }

  public static void startForegroundWithNotification(
      final Service service,
      final Notification notification) {
    // The id comes from the package name's hashCode, so every call for the same package shares one
    // notification id.
    service.startForeground(service.getPackageName().hashCode(), notification);
  }

  /**
   * Starts the service in the foreground with the default notification.
   * The service must run in the BBCI context.
   */
  public static void startForegroundWithDefaultNotification(Service service) {
    // Checked here as well as in getNotification, so the log line below is written only for the
    // accepted package.
    if (!"com.garrobex.infrastructure".equals(service.getPackageName())) {
      throw new IllegalStateException("getNotification called from a non " +
          "BBCI context");
    }
    Logger.info("ServAndNot", "Start foreground: %s", service);
    final Notification notification = getNotification(service);
    service.startForeground(service.getPackageName().hashCode(), notification);
  }

  public static ComponentName startForegroundServiceSafely(
      Context context, Intent serviceIntent) {
    Logger.info("ServAndNot", "Trying to start foreground service %s",
        serviceIntent);
    // Returns the platform's ComponentName on success. A refused start on S and later, or a
    // SecurityException, is logged and gives null, so callers must handle null.
    try {
      return context.startForegroundService(serviceIntent);
    } catch (IllegalStateException e) {
      // ForegroundServiceStartNotAllowedException is a subtype of
      // IllegalStateException; any other IllegalStateException is re-thrown
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
          e instanceof ForegroundServiceStartNotAllowedException) {
        Logger.error("ServAndNot", e, "Foreground start not allowed");
        return null;
      } else {
        throw e;
      }
    } catch (SecurityException e) {
      Logger.error("ServAndNot", e, "Security exception starting service");
      return null;
    }
  }
}
