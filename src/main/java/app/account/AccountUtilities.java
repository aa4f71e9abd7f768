/*
 * Static helpers for per-account settings: reading the message sync window attribute, checking
 * profile sync flags for an account's name and type, and asking whether any account setting has
 * pim_type delegate.
 */
package app.account;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import app.attributes.AccountAttributeStore;
import com.garrobex.message.service.AccountAttributeValue;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import app.log.Logger;
import provider.AccountContract;
import provider.AttachmentContract2;

public class AccountUtilities {

	private static final String TAG = "AccountUtilities";

	/**
	 * Returns the SyncWindow value from the account's Message attributes when it is stored as an
	 * Integer; a missing attribute or a value of any other type gives -1.
	 */
	public static int getSyncWindow(Context context, long accountId) {
		AccountAttributeValue attributeValue = AccountAttributeStore.getInstance(context)
				.getAttributes("Message", accountId).get("SyncWindow");
		if(attributeValue!=null) {
			Object value = attributeValue.getValue();
			if(value instanceof Integer) {
				return ((Integer) value).intValue();
			}
		}
		return -1;
	}
	
	/**
	 * Builds a platform Account from the name and type and asks ProfileManager whether automatic
	 * sync is on for the profile's serial number and the attachment account type. An empty name or
	 * type returns false without asking.
	 */
	public static boolean registerWithProfile(Account2 sourceAccount) {
		String profileDatatype = AttachmentContract2.accountType;
		
		if(TextUtils.isEmpty(sourceAccount.getName()) || TextUtils.isEmpty(sourceAccount.getType())) {
			Logger.wtf(TAG, "empty account name or type ignored");
			return false;
		}
		
		Account account = new Account(sourceAccount.getName(), sourceAccount.getType());
		ProfileValue profile = sourceAccount.getProfile();
		return ProfileManager.getSyncAutomatically(sourceAccount.getContext(), profile.serialNumber, account, profileDatatype);
	}
	
	/**
	 * Returns true if there is at least one account setting with pim_type delegate configured.
	 * @param context
	 * @return true if there is at least one delegate configured else false.
	 */
	public static boolean hasDelegateAccount(Context context) {
		// Try-with-resources closes the cursor. A null cursor or no matching row gives false, and
		// any exception from the query also gives false.
		try (Cursor c = context.getContentResolver()
                .query(AccountContract.AccountSettingsUris.contentUri,
                        new String[]{"_id"},
                        "pim_type=?",
                        new String[]{"delegate"}, null, null)) {
			return c != null && c.moveToFirst();
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Returns true only when getSyncable reports a value above zero; an empty name or type returns
	 * false before any query.
	 */
	public static boolean unregisterFromProfile(Account2 sourceAccount) {
		String profileDatatype = AttachmentContract2.accountType;
		
		if((TextUtils.isEmpty(sourceAccount.getName()) || TextUtils.isEmpty(sourceAccount.getType()))) {
			Logger.wtf(TAG, "empty account name or type ignored");
			return false;
		}
		
		Account account = new Account(sourceAccount.getName(), sourceAccount.getType());
		ProfileValue profile = sourceAccount.getProfile();
		return ProfileManager.getSyncable(sourceAccount.getContext(), profile.serialNumber, account, profileDatatype) > 0;
	}
}
