/*
 * Creates the package's notification channel on the first call and leaves an existing one alone.
 * The id comes from channelIdFor, which formats a string resource with the package name minus its
 * first four characters, with dots turned into underscores. Two specific packages get a name and
 * description formatted with the app's label, and every other package gets a default name and no
 * description.
 */
package app.log;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import res.StringResIds;

public final class ChannelHelper {
  public static void createChannelIfAbsent(
      Context context, NotificationManager notMan) {
    String id = channelIdFor(context);
    if (notMan.getNotificationChannel(id)== null) {
      String name;
      String description = null;
      if ("com.garrobex.contacts".equals(context.getPackageName()) ||
          "com.garrobex.notes".equals(context.getPackageName())) {
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        name = context.getString(StringResIds.appChannelName, appName);
        description = context.getString(StringResIds.appChannelDescription, appName);
      } else {
        name = context.getString(StringResIds.defaultChannelName);
      }
      NotificationChannel channel = new NotificationChannel(id,
          name, NotificationManager.IMPORTANCE_DEFAULT);
      if (description != null) {
        channel.setDescription(description);
      }
      notMan.createNotificationChannel(channel);
    }
  }

  public static String channelIdFor(Context context) {
    // For example, "org.sample.app" gives "sample_app" before it is formatted into the channel id.
    String suffix = context.getPackageName().substring(4).replace('.', '_');
    return context.getString(StringResIds.channelIdFormat, suffix);
  }
}
