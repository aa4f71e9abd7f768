/*
 * Helpers for passing values between components through bundles, intents and content URIs, plus a
 * check on whether a package can be launched. The account ID travels in two directions:
 * buildContentUri starts a content URI builder, appendAccountId writes the ACCOUNT_ID query
 * parameter onto it, and getAccountId reads that parameter back from an intent's data URI. Every
 * method is static, so the class holds no state.
 */
package app.bootstrap;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class IntentExtrasUtils {

    /**
     * Copy common folder extra values from one bundle to another.
     */
    public static void copyFolderExtras(final Bundle sourceBundle, final Bundle destinationBundle) {
        // Does nothing when the source bundle is null, and it only writes when the destination
        // bundle is also non-null.
        if (sourceBundle != null) {
            // Missing numeric keys read as 0 and missing string or list keys read as null, so the
            // destination always receives every key even when the source lacked it.
            final long dstFolderId = sourceBundle.getLong("dst_folder_id", 0);
            final long MessageState = sourceBundle.getLong("message_state", 0);
            final long srcFolderId = sourceBundle.getLong("src_folder_id", 0);
            final int folderType = sourceBundle.getInt("folder_type", 0);
            final String folderName = sourceBundle.getString("folder_name");
            final long profileValue = sourceBundle.getLong("profile_value", 0);
                final ArrayList<Parcelable> multiSelectItems =
                        sourceBundle.getParcelableArrayList("com.garrobex.menu.service.multiselect");
                final String userDefinedIntentDataString =
                        sourceBundle.getString("intent_data_string");
                final String userDefinedIntentType =
                        sourceBundle.getString("intent_type");
            final String accountDisplayName = sourceBundle.getString("ACCOUNT_DISPLAY_NAME");
            final long accountProfileId = sourceBundle.getLong("ACCOUNT_PROFILE_ID", 0);

            if (destinationBundle != null) {
                destinationBundle.putLong("dst_folder_id", dstFolderId);
                destinationBundle.putLong("message_state", MessageState);
                destinationBundle.putInt("folder_type", folderType);
                destinationBundle.putLong("src_folder_id", srcFolderId);
                destinationBundle.putLong("profile_value", profileValue);
                destinationBundle.putString("folder_name", folderName);
                    destinationBundle.putParcelableArrayList("com.garrobex.menu.service.multiselect",
                            multiSelectItems);
                    destinationBundle.putString("intent_data_string", userDefinedIntentDataString);
                    destinationBundle.putString("intent_type", userDefinedIntentType);
                    // The filing flag is written as true on every copy, whatever the source bundle
                    // held.
                    destinationBundle.putBoolean("is_for_filing", true);
                destinationBundle.putString("ACCOUNT_DISPLAY_NAME", accountDisplayName);
                destinationBundle.putLong("ACCOUNT_PROFILE_ID", accountProfileId);
            }
        }
    }

    /**
     * Returns the builder rather than a built Uri so callers can keep adding to it, for example
     * with appendAccountId, before calling build().
     */
    public static Uri.Builder buildContentUri(String path, boolean isPimui) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(ContentResolver.SCHEME_CONTENT);
        // The flag chooses between the two content authorities; the path is applied unchanged on
        // top of that authority.
        uriBuilder.authority(isPimui ? "ui.email.garrobex.com" : "com.garrobex.hub");
        uriBuilder.path(path);
        return uriBuilder;
    }

    /**
     * Returns -1 when the intent has no data URI, has no ACCOUNT_ID parameter, or has a value that
     * is not a number. For example, the query "ACCOUNT_ID=42" gives 42 and "ACCOUNT_ID=abc" gives
     * -1.
     */
    public static long getAccountId(Intent intent) {
        return getLongExtraFromData(intent, "ACCOUNT_ID");
    }

    private static long getLongExtraFromData(Intent intent, String key) {
        // A null data URI short-circuits to -1 without parsing anything, so callers never see a
        // NullPointerException from a missing URI.
        return intent.getData() != null ? parseLongQueryParameter(intent.getData(), key, -1L) : -1L;
    }

    private static long parseLongQueryParameter(Uri uri, String key, long defaultValue) {
        long id = defaultValue;
        String value = uri.getQueryParameter(key);
        // Empty and missing parameters keep the default. A NumberFormatException is swallowed, so
        // text such as "12x" or a value beyond the long range also falls back to the default.
        if (!TextUtils.isEmpty(value)) {
            try {
                id = Long.parseLong(value);
            } catch (NumberFormatException e) {
            }
        }
        return id;
    }

    /**
     * A package counts as launchable only if it has a launch intent and at least one activity
     * resolves that intent under the default-category match.
     */
    public static boolean isPackageLaunchable(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        List<ResolveInfo> resolveList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveList.size() > 0;
    }

    /**
     * A null or empty name is skipped, so the extra is never written blank and an existing value
     * is left alone.
     */
    public static void putAccountDisplayName(Intent intent, String accountDisplayName){
        if(!TextUtils.isEmpty(accountDisplayName)) {
            intent.putExtra("ACCOUNT_DISPLAY_NAME", accountDisplayName);
        }
    }

    /**
     * -1 means "no account" to getAccountId, so it is never written; the parameter's absence and
     * the value -1 read back the same.
     */
    public static void appendAccountId(Uri.Builder uriBuilder, long accountId){
        if(accountId != -1) {
            uriBuilder.appendQueryParameter("ACCOUNT_ID", Long.toString(accountId));
        }
    }

    /**
     * Unlike the display name, the profile ID is always written, even when it is 0.
     */
    public static void putAccountProfileId(Intent intent, long accountProfileId){
        intent.putExtra("ACCOUNT_PROFILE_ID", accountProfileId);
    }
}
