/*
 * Caches notification settings for accounts of the current profile in two maps keyed by account
 * id. The constructor preloads unified-inbox account rows and the call-group id. getAccountDetails
 * serves accounts from the maps or reads the account and its settings rows by id, then files each
 * account by its type. Settings for preloaded entries are loaded on first request, and each
 * object's hasDetails flag records that they were read. readAccountRow and readAccountSettings
 * turn cursor rows into AccountNotificationSettings, and resolveSoundUri checks sound URIs.
 */
package notify.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Logger;
import com.garrobex.hub.notifications.NotificationService;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import provider.AccountContract;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AccountDetailsCache {
	private static final String[] DEFAULT_PROJECTION = {
			"_id",
			"type",
			"application_icon",
			"color",
			"display_name",
			"name"
	};
	/**
	 * Accounts that are not unified, call-group or snooze accounts; getAccountDetails adds them on
	 * first lookup.
	 */
	private       ConcurrentHashMap<Long, AccountNotificationSettings> accountsByKey         = new ConcurrentHashMap<>();
	/**
	 * Unified, call-group and snooze accounts; the constructor fills it with unified accounts, and
	 * getCachedAccountCount and getCachedAccountIds read only this map.
	 */
	private       ConcurrentHashMap<Long, AccountNotificationSettings> accountsByKeyThirdParty         = new ConcurrentHashMap<>();
	/**
	 * Id of the first call-group account row, or 0 when none was found; getCachedAccountIds adds
	 * it only when it is above 0.
	 */
	private       long                                                 callGroupId;

	public AccountDetailsCache() {
		Context context = NotificationService.getAppContext();
		ProfileValue profileValue = ProfileManager.getCurrentProfile(context);
		loadUnifiedAccount(context, profileValue);
		loadCallGroupId(context, profileValue);
	}

	/**
	 * Tries to find the account by key, then tries to pull it from the database
	 *
	 * @param accountID - Long
	 * @return - AccountNotificationDetails
	 */
	@Nullable
	private AccountNotificationSettings findAccountCached(long accountID) {
		// Stays null when the lookup throws, so a failing query is logged and reaches
		// getAccountDetails as an unavailable account.
		AccountNotificationSettings details = null;
		try {

			details = accountsByKeyThirdParty.get(accountID);
			if (details == null) {
				details = loadAccountFromDatabase(accountID);
			}
		} catch (Exception e) {
			Logger.error("NOTIF", e, "error fetching AccountDetails");
		}
		return details;
	}

	private void loadUnifiedAccount(Context context, ProfileValue profileValue) {

		// Only the account row is read here, not its settings rows, so these entries start with
		// hasDetails false and getAccountDetails loads their settings on first request.
		try (Cursor result = ProfileManager.queryProfile(context, profileValue, AccountContract.AccountColumns.CONTENT_URI, DEFAULT_PROJECTION, "type =? ",
				new String[]{"com.garrobex.email.unified"}, null)) {
			while (result != null && result.moveToNext()) {
				AccountNotificationSettings acntDetails  = new AccountNotificationSettings();
				readAccountRow(acntDetails, result);
				accountsByKeyThirdParty.put(acntDetails.getAccountId(), acntDetails);
			}
		}
	}

	private void loadCallGroupId(Context context, ProfileValue profileValue) {
		try (Cursor result = ProfileManager.queryProfile(context, profileValue, AccountContract.AccountColumns.CONTENT_URI,
				AccountContract.AccountColumns.ID_PROJECTION,
				"type =? ",
				new String[]{"vnd.android.cursor.dir/vnd.blackberry.callGroup"}, null)) {

			// Only the first matching row counts; with no row, callGroupId keeps its earlier
			// value, which is 0 after construction.
			if (result != null && result.moveToFirst()) {
				callGroupId = result.getLong(0);
			}
		}
	}

	@NonNull
	private Uri resolveSoundUri(@NonNull String uriString) {
		Uri fileUri = Uri.parse(uriString);
		Context context = NotificationService.getAppContext();
		// For media URIs the file path is read from the _data column, and the URI is kept only if
		// that file still exists. When the file is gone, or when no row matches, the default
		// notification ringtone URI is returned instead. Any other URI is returned unchanged.
		if ("media".equals(fileUri.getAuthority())) //$NON-NLS-1$
		{
			final Cursor c = context.getContentResolver().query(fileUri,
					new String[]{"_data"}, null, null,
					null);

			try {
				if (c.moveToFirst()) {
					String realPath = c.getString(0);
					File f = new File(realPath);
					if (f.exists()) {
						return fileUri;
					}
				}
			} finally {
				c.close();
			}
			return RingtoneManager.getActualDefaultRingtoneUri(
					context,
					RingtoneManager.TYPE_NOTIFICATION);
		}
		return fileUri;
	}

	/**
	 * @param accountID - Long
	 * @return -AccountNotificationDetails
	 */
	@Nullable
	private AccountNotificationSettings loadAccountFromDatabase(long accountID)
	{
		// Returns null when no row matches, and settings are then not looked up.
		AccountNotificationSettings result = new AccountNotificationSettings();
		Context                     context = NotificationService.getAppContext();
		ProfileValue                profileValue = ProfileManager.getCurrentProfile(context);
		try (Cursor query = ProfileManager.queryProfile(context, profileValue, AccountContract.AccountColumns.CONTENT_URI,
				DEFAULT_PROJECTION, "_id=?", //$NON-NLS-1$
				new String[]{String.valueOf(accountID)},
				null)) {
			if (query != null && query.moveToFirst()) {
				readAccountRow(result, query);
			} else {
				return null;
			}
		}

		// Accounts read here come back with hasDetails set, because loadAccountSettings always
		// marks them loaded.
		loadAccountSettings(context, profileValue, result);

		return result;
	}

	@SuppressLint("Range")
	private void readAccountRow(AccountNotificationSettings result, Cursor query) {
		long id = query.getLong(query.getColumnIndex("_id"));
		result.setAccountId(id);

		int columnIndex = query.getColumnIndex("color");
		// A null color column falls back to the same grey as the settings default.
		if (query.isNull(columnIndex)) {
			result.setAccountColor(0xff888888);
		} else {
			result.setAccountColor(query.getInt(columnIndex));
		}

		String key = query.getString(query.getColumnIndex("display_name"));
		String mainKey = query.getString(query.getColumnIndex("name"));
		String accountType = query.getString(query.getColumnIndex("type"));

		// The notification key is display_name unless it is null or empty, in which case name is
		// used; for example display_name "" and name "inbox" give the key "inbox".
		if ((key == null) || key.isEmpty()) {
			result.setNotificationKey(mainKey);
		} else {
			result.setNotificationKey(key);
		}

		// The account type, not the display_name column, is stored as displayName;
		// getAccountDetails matches these type strings to choose the map.
		result.setDisplayName(accountType);
	}

	private void loadAccountSettings(Context context, ProfileValue profileValue, AccountNotificationSettings result) {
		try (Cursor query = ProfileManager.queryProfile(context, profileValue,
				AccountContract.AccountSettingsUris.CONTENT_URI, AccountContract.AccountSettingsUris.PROJECTION,
				"account_key=?", //$NON-NLS-1$
				new String[]{String.valueOf(result.getAccountId())}, null)) {
			// Settings rows are matched by account_key equal to the account id;
			// readAccountSettings expects the cursor to be on the first row already.
			if (query != null && query.moveToFirst()) {
				readAccountSettings(result.getAccountId(), result, query);
			}
		}
		// Mark the settings as loaded even when no rows were found, so they are not queried again.
		result.markDetailsLoaded();
	}

	/**
	 *
	 * @param key - Long
	 * @param result - AccountNotificationDetails
	 * @param query - Cursor
	 */
	private void readAccountSettings(long key, AccountNotificationSettings result, Cursor query) {
		result.setEnabledForAccount(true);
		// A do-while is used because the cursor is already on the first row; each row is one
		// name/value pair, and unknown or null names are skipped.
		do {
			int columnIndex = query.getColumnIndex("name"); //$NON-NLS-1$
			int   columnIndexValue = query.getColumnIndex("value"); //$NON-NLS-1$
			String name            = query.getString(columnIndex);
			if (name != null) {
				switch (name) {
					case "LedEnabled":
						// Boolean settings are stored as integers, and any value above 0 counts as
						// true, so 0 and negative values give false.
						result.setLedEnabled(query.getInt(columnIndexValue) > 0);
						break;
					case "LedColour":
						result.setLedColor(query.getInt(columnIndexValue));
						break;
					case "SoundEnabled":
						result.setSoundEnabled(query.getInt(columnIndexValue) > 0);
						break;
					case "SoundUri":
						String uri = query.getString(columnIndexValue);
						// The stored string goes through resolveSoundUri, so a media URI whose
						// file is gone becomes the default notification ringtone.
						result.setSoundFileUri(resolveSoundUri(uri));
						break;
					case "VibrationEnabled":
						result.setVibrateEnabled(query.getInt(columnIndexValue) > 0);
						break;
					case "VibrationCount":
						result.setVibrateCount(query.getInt(columnIndexValue));
						break;
					case "HeadsUp":
						int headsUpStatus = query.getInt(columnIndexValue);
						// The priority state (2) is replaced by off (0)
						if (2 == headsUpStatus) {
							Logger.info("NOTIF",
									"Overwriting PRIORITY headsUp status with OFF for account: %s",
									key);
							headsUpStatus = 0;
						}
						result.setHeadsUp(headsUpStatus);
						break;
					default:
						break;
				}
			}
		} while (query.moveToNext());
	}

	/**
	 * Looks the account up in the two caches and otherwise loads it from the database.
	 * Unified inbox, call group and snooze accounts are cached in one map, all other accounts
	 * in the other. Notification settings are loaded when they have not been read yet.
	 *
	 * @param key - another id to lookup the account
	 * @return AccountNotificationDetails, or null if they are unavailable
	 */
	@Nullable
	public AccountNotificationSettings getAccountDetails(long key) {
		// A hit in either map skips the database read but still reaches the settings load below
		// when hasDetails is false.
		AccountNotificationSettings details = accountsByKeyThirdParty.get(key);
		if (details == null) {
			details = accountsByKey.get(key);
		}
		if (details == null) {
			// A null result means no matching row or a failed query; nothing is cached then, so
			// the next call tries the database again.
			details = findAccountCached(key);
			if (details != null) {
				// Group accounts go into accountsByKeyThirdParty, and all others into
				// accountsByKey. The snooze account is known by its name, which its notification
				// key holds (it has no display name).
				boolean isGroupAccount = "com.garrobex.email.unified".equals(details.getDisplayName()) ||
					   "vnd.android.cursor.dir/vnd.blackberry.callGroup".equals(details.getDisplayName()) ||
					   "com.garrobex.notification.snooze".equals(details.getNotificationKey());

					// For example, a row of type com.garrobex.email.unified goes to
					// accountsByKeyThirdParty, while an account whose type and key match none of
					// the three strings goes to accountsByKey.
					if (!isGroupAccount) {
						if (!accountsByKey.containsKey(key)) {
							Logger.debug("NOTIF", "Adding 3rd Party Account %s", details);
						} else {
							Logger.debug("NOTIF", "Updating Account %s", details);
						}
						accountsByKey.put(key, details);
					} else {
						if (!accountsByKeyThirdParty.containsKey(key)) {
							Logger.debug("NOTIF", "Adding Account %s", details);
						} else {
							Logger.debug("NOTIF", "Updating Account %s", details);
						}
						accountsByKeyThirdParty.put(key, details);
					}
			} else {
				Logger.error("NOTIF", "AccountDetails for %s are unavailable, nothing to store in cache", key);
			}
		}

		if (details != null) {
			// Loading here changes the cached object itself, so once its hasDetails is set, later
			// calls skip this query.
			if (!details.hasDetails()) {
				Context context = NotificationService.getAppContext();
				ProfileValue profileValue = ProfileManager.getCurrentProfile(context);
				loadAccountSettings(context, profileValue, details);
			}
			Logger.debug("NOTIF", "getAccountDetails returning : %s", details.toString());
		}
		return details;
	}
	public int getCachedAccountCount()
	{
	 	// Counts only the unified, call-group and snooze map; entries in accountsByKey are not
	 	// counted.
	 	return accountsByKeyThirdParty.keySet().size();
	}
	public List<Long> getCachedAccountIds()
	{
		List<Long> result = new ArrayList<>(accountsByKeyThirdParty.keySet());
		// For example, map keys 5 and 9 with callGroupId 12 give 5 and 9 in map order, followed by
		// 12.
		if (callGroupId > 0)
		{
			// Include the call group id when one was found
			result.add(callGroupId);
		}
		return result;
	}

}
