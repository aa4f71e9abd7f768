/*
 * Display helpers: converting dp to pixels, reading an accent colour and an int array from
 * resources, and finding the status bar height. Strings and preference defaults are also chosen by
 * SDK level, with API 28 as the dividing line.
 */
package app.intent2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import app.res2.ArrayIds;
import app.res2.BackgroundResources;
import app.res2.StringIds;

public final class DisplayUtils {
    public static int dpToPx(Context context, int dp) {
        // The cast truncates, so 1 dp at density 1.5 gives 1.5 and becomes 1 pixel.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getAccentColor(Context context) {
        return ContextCompat.getColor(context, BackgroundResources.accent);
    }

    public static int[] loadIntArray(Context context) {
        return context.getResources().getIntArray(ArrayIds.ICON_SECONDARY_ID);
    }

    public static int getStatusBarHeight(Resources resources) {
        // The dimension is looked up by name in the platform package; an id of 0 means it is
        // absent, and the height is then reported as 0.
        int statusHeightId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return statusHeightId != 0 ? resources.getDimensionPixelSize(statusHeightId) : 0;
    }

    public static int getSdkStringResId() {
        // API 28 itself takes the first string; only levels above it take the second.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ? StringIds.textUpToSdk28 : StringIds.textAboveSdk28;
    }

    public static void putDefaultIfEmpty(Context context, SharedPreferences prefs, String key) {
        String value = prefs.getString(key, null);
        // The default is written only above API 28 and only when the stored value is missing or
        // empty; on 28 or lower nothing is stored.
        if (TextUtils.isEmpty(value) && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            prefs.edit().putString(key, context.getResources().getString(StringIds.defaultPreferenceValue)).apply();
        }

    }
}
