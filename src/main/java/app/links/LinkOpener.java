/*
 * Opens web links in a Custom Tab whose toolbar color comes from the theme manager. When no
 * activity can handle the intent, it shows a short themed toast and logs the failure instead of
 * throwing. openDefaultLink opens the help URL string resource through the same path.
 */
package app.links;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import app.theme.ThemeManager;
import app.theme.ThemedToast;

public final class LinkOpener {
    public static void openInBrowser(Context context, String url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

        builder.setToolbarColor(ThemeManager.getInstance(context)
                .getThemedColor(context, ThemeAttrIds.themeAttr, ColorIds.colorRes));

        try {
            builder.build().launchUrl(context, Uri.parse(url));
        } catch (ActivityNotFoundException e) {
            ThemedToast.makeText(context, LinkStrings.errorMessage, Toast.LENGTH_SHORT).show();
            Log.e("PreferenceUtils", "could not find browser", e);
        }
    }

    public static void openDefaultLink(Context context) {
        openInBrowser(context, context.getString(LinkStrings.helpUrl));
    }
}
