package app.log;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Account and connectivity checks against the companion's account provider.
 */
public final class AccountUtils {
  private static final String ACCOUNT_AUTHORITY = "com.garrobex.account.provider";
  private static final Uri ACCOUNT_URI = Uri.parse("content://" + ACCOUNT_AUTHORITY + "/account");

  private AccountUtils() {
  }

  /**
   * Returns the SHA-256 of value as lower-case hex, or null for null.
   */
  public static String hash(String value) {
    if (value == null) {
      return null;
    }
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder(digest.length * 2);
      for (byte b : digest) {
        hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Whether the account provider is there to be asked.
   */
  public static boolean isAvailable(Context context) {
    return context.getPackageManager().resolveContentProvider(ACCOUNT_AUTHORITY, 0) != null;
  }

  /**
   * Whether the account provider holds at least one account.
   */
  public static boolean hasAccounts(Context context) {
    try (Cursor cursor = context.getContentResolver().query(ACCOUNT_URI, new String[] {"_id"}, null, null, null)) {
      return cursor != null && cursor.getCount() > 0;
    } catch (RuntimeException e) {
      Logger.warn("AccountUtils", e, "Account query failed");
      return false;
    }
  }

  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
    return info != null && info.isConnected();
  }

  /**
   * A remote search goes to the accounts' servers: it needs accounts and a network.
   */
  public static boolean canSearchRemotely(Context context) {
    return isNetworkAvailable(context) && hasAccounts(context);
  }
}
