package app.bootstrap;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.garrobex.hub.accounts.AddAccountDisambiguatorActivity;
import com.garrobex.hub.folders.PimFolder;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.google.common.base.Preconditions;

import app.datagraph.DataGraphUris;
import app.log.Logger;
import provider.AccountContract;

import java.util.List;

/**
 * Static helpers for the quick-file destination setting, which is stored per account as name/value
 * rows in the account settings table, and for routing SMS intents to an app that can handle them.
 */
public class QuickFileUtils {
    static final String[] blacklistedSmsPackages = new String[]{"com.verizon.messaging.vzmsgs",
            "com.android.mms",
            "com.microsoft.android.smsorganizer"};

    public static void startAddAccountDisambiguator(Activity activity) {
        Preconditions.checkNotNull(activity);
        Intent intent = new Intent();
        intent.setClass(activity, AddAccountDisambiguatorActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Removes the QuickFileDestinationFolderId and QuickFileDestinationFolderName
     * properties.
     */
    public static void saveQuickFileFolderNames(Context context, long accountId, ProfileValue profile) {
        // Both rows are deleted in the profile named by its serial number. The results are
        // ignored, so an account with no setting is not an error.
        ProfileManager.delete(context, profile.serialNumber, AccountContract.AccountSettingsUris.URI,
                "account_key=? AND name=?", new String[]{String.valueOf(accountId),
                        "QuickFileDestinationFolderName"});
        ProfileManager.delete(context, profile.serialNumber, AccountContract.AccountSettingsUris.URI,
                "account_key=? AND name=?", new String[]{String.valueOf(accountId),
                        "QuickFileDestinationFolderId"});
    }

    /**
     * Sends a QuickFile intent to the EmailIntentService.
     *
     * @param folder     the folder to quick file to
     */
    public static void sendQuickFileIntent(Context context, Intent origIntent, PimFolder folder) {
        // Works on a copy, so the caller's intent is not changed and its other extras are kept.
        // The folder values below overwrite any extras with the same names.
        Intent intent = new Intent(origIntent);
        intent.putExtra("account_id", folder.getAccountId());
        intent.putExtra("dst_folder_id", folder.getId());
        intent.putExtra("folder_name", folder.getDisplayName());
        intent.putExtra("folder_type", folder.getFolderType());
        intent.setAction("com.garrobex.intent.action.PIM_ITEM_ACTION_QUICK_FILE");
        intent.setComponent(new ComponentName("com.garrobex.infrastructure",
                "com.garrobex.email.service.EmailIntentService"));
        // Started in the folder's own profile, which can differ from the current profile.
        ProfileManager.startForegroundService(context, folder.getProfile(), intent);
    }

    /**
     * @return The quick file folder object or null if not found.
     */
    public static PimFolder getQuickFileFolder(final Context context, final long accountId) {
        // -1 means no setting is stored, so the folder query is skipped.
        final long folderId = getQuickFileFolderId(context, accountId);
        if (folderId == -1) {
            return null;
        }

        PimFolder folder = null;
        ProfileValue profile = ProfileManager.getCurrentProfile(context);
        // The folder is looked up in the current profile, not the account's profile. Only
        // email-folder rows whose duid matches are considered, and only the first row is used.
        try (Cursor cursor = ProfileManager.queryProfile(context, profile, DataGraphUris.ENTITY_URI,
                PimFolder.FOLDER_PROJECTION, "duid=? AND mime_type=?",
                new String[]{String.valueOf(folderId), "vnd.android.cursor.item/vnd.bb.email-folder"}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                folder = new PimFolder(cursor, context);
            }
        }

        return folder;
    }

    /**
     * @return The quick file folder id or -1 if not found.
     */
    public static long getQuickFileFolderId(final Context context, final long accountId) {
        ProfileValue profile = ProfileManager.getCurrentProfile(context);
        return getQuickFileFolderIdForProfile(context, accountId, profile);
    }

    /**
     * @return The quick file folder id or -1 if not found.
     */
    public static long getQuickFileFolderIdForProfile(final Context context, final long accountId, ProfileValue profile) {
        // -1 is the "not set" value that the has* and getQuickFileFolder methods test for, so a
        // stored value of -1 reads the same as no setting.
        long folderId = -1;
        try (Cursor cursor = ProfileManager.queryProfile(context, profile, AccountContract.AccountSettingsUris.URI,
                AccountContract.AccountSettingsUris.PROJECTION, "account_key=? AND name=?",
                new String[]{String.valueOf(accountId),
                        "QuickFileDestinationFolderId"}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first matching row is read. Any further rows for the same account and
                // name are ignored.
                folderId = cursor.getLong(cursor.getColumnIndex("value"));
            }
        }

        return folderId;
    }


    /**
     * @return true if the quick file destination folder has been set.
     */
    public static boolean hasQuickFileFolder(final Context context, long accountId) {
        return getQuickFileFolderId(context, accountId)
                != -1;
    }

    /**
     * @return true if the quick file destination folder has been set.
     */
    public static boolean hasQuickFileFolderForProfile(final Context context, long accountId, ProfileValue profile) {
        return getQuickFileFolderIdForProfile(context, accountId, profile)
                != -1;
    }

    /**
     * Checks if the identified activity can handle this intent, and returns true if it can. If the activity can't handle
     * the intent, then a variety of fallbacks are tested and the best match is used to set up the intent to handle
     * the request.
     */
    public static boolean resolveSmsIntent(final Intent intent, final Context context, final Uri
            dataUri, final String phoneNumber) {
        // When a default SMS app exists, the intent is pinned to it, so every check below tests
        // that app only. With no default, the intent's own package (possibly none) is kept.
        final String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
        if (defaultSmsPackage != null && !defaultSmsPackage.isEmpty()) {
            if (intent.getPackage() == null || !intent.getPackage().equals(defaultSmsPackage)) {
                intent.setPackage(defaultSmsPackage);
            }
        }

        // Saved so the second attempt can restore it. The intent must carry data here, or the next
        // line throws.
        final Uri originalUri = intent.getData();
        // mms-sms content URIs are left as they are. Any other data is replaced by dataUri for the
        // first attempt.
        if (!intent.getData().toString().startsWith("content://mms-sms")) {
            intent.setData(dataUri);
        }

        // check the default package, with the given URI and then with the original one
        if (canHandleIntent(context, intent)) {
            return true;
        }
        intent.setData(originalUri);
        if (canHandleIntent(context, intent)) {
            return true;
        }

        // nope, try a known address & recovery of action
        if (phoneNumber != null) {
            // Last resort is the number itself as an smsto: URI, tried first with the current
            // action and then with ACTION_SENDTO. A false result leaves the intent changed.
            intent.setData(Uri.parse("smsto:" + phoneNumber));
            if (canHandleIntent(context, intent)) {
                return true;
            }
            intent.setAction(Intent.ACTION_SENDTO);
            return canHandleIntent(context, intent);
        }
        // Without a phone number, the intent keeps its original data and the pinned package.
        return false;
    }

    private static boolean canHandleIntent(Context context, Intent intent) {
        Uri data = intent.getData();
        String pkg = intent.getPackage();

        // Other URIs go straight to activity resolution, even for the listed packages.
        if (data.toString().startsWith("content://mms-sms")) {
            for (String blacklistedPackage : blacklistedSmsPackages) {
                if (blacklistedPackage.equals(pkg)) {
                    Logger.debug(Logger.TAG, "SMS package %s is blacklisted", pkg);
                    return false;
                }
            }
        }

        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
        return activities != null && activities.size() != 0;
    }
}
