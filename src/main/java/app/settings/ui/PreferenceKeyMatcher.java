package app.settings.ui;

import android.content.Context;
import android.text.TextUtils;

import androidx.preference.Preference;

/**
 * Preference fragment with a public helper method to check preference keys.
 */
public abstract class PreferenceKeyMatcher extends DividerPreferenceFragment {

  /**
   * Checks if the key of the specified preference equals the given key string resource.
   *
   * @param context Context from which to retrieve the preference key string.
   * @param preference The preference from which to retrieve the key string.
   * @param keyId The string resource of the key to match.
   * @return {@code true} if they are a match; {@code false} otherwise.
   */
  public static boolean hasKey(final Context context, final Preference preference,
      final int keyId) {
    // TextUtils.equals accepts null, so a preference without a key yields false instead of
    // throwing.
    return TextUtils.equals(preference.getKey(), context.getResources().getString(keyId));
  }
}
