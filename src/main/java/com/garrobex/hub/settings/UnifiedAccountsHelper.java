package com.garrobex.hub.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import androidx.preference.ListPreference;

import app.account.Account2;
import com.garrobex.hub.R;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import app.account2.AccountRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

final class UnifiedAccountsHelper {
    private static final Comparator<Account2> accountIdComparator = new Comparator<Account2>() {
        @Override
        public int compare(Account2 lhs, Account2 rhs) {
            return Long.compare(lhs.getRecordId(), rhs.getRecordId());
        }
    };

    /**
     * Finds and partitions the unified accounts based on current profile.
     *
     * @param activity The Activity, which is expected to be a HubSettingsActivity.
     * @return A pair whose {@code first} is the current profile's unified accounts sorted
     * by record ID and the {@code second} is the list of other profiles' unified accounts
     * sorted by record ID.
     */
    static Pair<Account2[], Account2[]> partitionUnifiedAccounts(HubSettingsActivity activity) {
        ArrayList<AccountRecord> currentProfileAccounts = new ArrayList<>();
        ArrayList<AccountRecord> otherProfileAccounts = new ArrayList<>();

        Account2[] availableAccounts = activity.getAccounts();

        for (AccountRecord account : availableAccounts) {
            if ("com.garrobex.email.unified".equals(account.getType())) {
                if (ProfileManager.isCurrentProfile(activity, account.getProfile())) {
                    currentProfileAccounts.add(account);
                } else {
                    otherProfileAccounts.add(account);
                }
            }
        }

        Account2[] ownerProfileAccountsArray = currentProfileAccounts.toArray(new Account2[currentProfileAccounts.size()]);
        Arrays.sort(ownerProfileAccountsArray, accountIdComparator);
        Account2[] secondaryProfileAccountsArray = otherProfileAccounts.toArray(new Account2[otherProfileAccounts.size()]);
        Arrays.sort(secondaryProfileAccountsArray, accountIdComparator);
        return new Pair<>(ownerProfileAccountsArray, secondaryProfileAccountsArray);
    }

    /**
     * Extracts the name and id from the provided list of {@link Account2} entries and
     * returns them separately as two different lists of String item inside a Pair.
     */
    static Pair<ArrayList<String>, ArrayList<String>> toNameAndIdLists(Account2[] accounts) {
        ArrayList<String> entryNames = new ArrayList<>();
        ArrayList<String> entryValues = new ArrayList<>();

        for (Account2 account : accounts) {
            // put the name of this account in the list of entry names
            entryNames.add(account.getDisplayName());
            // store the id of this account
            entryValues.add(String.valueOf(account.getRecordId()));
        }

        return new Pair<>(entryNames, entryValues);
    }

    private static Pair<ArrayList<String>, ArrayList<String>> getAccountLists(Activity activity, boolean getCurrentProfileAccounts) {
        Pair<Account2[], Account2[]> allAccounts = partitionUnifiedAccounts((HubSettingsActivity) activity);
        return toNameAndIdLists(getCurrentProfileAccounts ? allAccounts.first : allAccounts.second);
    }

    static void sendSettingUpdate(Context context, String prefKey, Object prefValue) {
        context = context.getApplicationContext();
        if (!ProfileManager.isCrossProfileEnabled(context)) {
            return;
        }

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("content")
                .authority("com.garrobex.hub").appendPath("setsettings")
                .appendQueryParameter("set_pref", prefKey)
                .appendQueryParameter("pref_value", prefValue.toString())
                .appendQueryParameter("pref_type", "string")
                .appendQueryParameter("shared_pref_mode_to_use", Integer.toString(Context.MODE_PRIVATE));
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_EDIT);
        intent.setData(uriBuilder.build());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        for (ProfileValue profile : ProfileManager.getProfiles(context)) {
            if (ProfileManager.isManagedProfile(context, profile)) {
                ProfileManager.startActivity(context, profile, intent);
            }
        }
    }

    /**
     * Retrieves a list of accounts, based on current/other profile selection parameter
     * and fills in the provided {@code prefSelectable} appropriately.
     *
     * @param activity    The Activity
     * @param localEntry If true will fill it in with local accounts, otherwise with secondary profile's unified accounts.
     */
    static void populatePreference(Activity activity, ListPreference prefSelectable, boolean localEntry) {
        Pair<ArrayList<String>, ArrayList<String>> data = getAccountLists(activity, localEntry);
        fillPreference(activity, prefSelectable, data);
    }

    /**
     * Fills the provided {@code prefSelectable} with the appropriate entries/entryValues
     * based on the provided arguments.
     */
    private static void fillPreference(Context context, ListPreference prefSelectable,
                                      Pair<ArrayList<String>, ArrayList<String>> data) {
        setPreferenceEntries(context, prefSelectable, prefSelectable.getKey(), data);
    }

    static void setPreferenceEntries(Context context, ListPreference prefSelectable, String key, Pair<ArrayList<String>, ArrayList<String>> data) {
        ArrayList<String> entryNames = data.first;
        ArrayList<String> entryValues = data.second;

        if (entryNames.size() > 0 && entryValues.size() > 0) {
            prefSelectable.setEntries(entryNames.toArray(new CharSequence[entryNames.size()]));
            prefSelectable.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
            // Without a value, take the stored one; a value that is no longer
            // available is replaced by the first entry.
            if (prefSelectable.getValue() == null) {
                prefSelectable.setValue(prefSelectable.getSharedPreferences().getString(key,""));
            }
            if (!entryValues.contains(prefSelectable.getValue())) {
                prefSelectable.setValue(entryValues.get(0));
            }
            prefSelectable.setSummary(prefSelectable.getEntry());
        } else {
            prefSelectable.setSummary(context.getString(R.string.pref_def_acct_no_acct_summary));
            prefSelectable.setEnabled(false);
        }
    }
}
