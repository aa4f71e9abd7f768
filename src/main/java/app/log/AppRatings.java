package app.log;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens this app's page in the app store, so the user can rate it.
 */
public final class AppRatings {
  private AppRatings() {
  }

  /**
   * Tries the store app first, then the store's web page.
   */
  public static void openRateApp(Context context) {
    String details = "details?id=" + context.getPackageName();
    Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + details))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      context.startActivity(market);
    } catch (ActivityNotFoundException e) {
      Logger.info("AppRatings", "No store app, opening the web page");
      try {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/" + details))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } catch (ActivityNotFoundException e2) {
        Logger.warn("AppRatings", e2, "No app can open the store page");
      }
    }
  }
}
