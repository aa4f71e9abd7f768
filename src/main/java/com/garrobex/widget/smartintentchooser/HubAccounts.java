package com.garrobex.widget.smartintentchooser;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import menu.MenuService;

import provider.AccountContract;
import provider.AccountRegistryUris;
import provider.AccountUris;

import registry.RegistryContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/// HubAccounts
// Collect information relating to BlackBerry Hub accounts
// and how they can be invoked to provide the list of
// potential targets
class HubAccounts extends DataSetObservable {
    private Context context;
    /**
     * accounts and accountTypes are replaced wholesale by setData and never modified in place.
     */
    private List<HubAccount> accounts;
    private List<HubAccountType> accountTypes;
    private final KeypadLabels keypadLabels;
    private Intent intent;
    /**
     * These counters are reset at the start of each accounts query. Each usable
     * account of types 3, 2 and 1 advances its own counter by one.
     */
    private int labelIndexType3 = 0;
    private int labelIndexType2 = 0;
    private int labelIndexType1 = 0;

    // Construct an empty set
    public HubAccounts(Context context) {
        // Starts empty, so getAccountTypes returns an empty list until the first load completes.
        this.context = context;
        this.keypadLabels = new KeypadLabels(context);
        this.accounts = new ArrayList<HubAccount>(0);
        this.accountTypes = new ArrayList<HubAccountType>(0);
    }

    // Query any available menu services to get what potential interactions are available for this
    // specific account with the supplied mimetype and any extra mimetypes.
    private List<MenuItemDetails> queryMenuItems(long pAccountId, String pAccountDisplayName, String pAccountName, String pMimeType, ArrayList<String> pExtraMimeTypes, String pSendTo, ProfileValue pProfileValue) {
        // Sends a single request for the account's primary mime type. pSendTo is null for the base
        // listing and holds the contact address when a type is being enriched. A RuntimeException
        // gives an empty list, so that account yields no entries.
        try {
            System.currentTimeMillis();
            MenuService menuService = new MenuService();
            Uri emptyUri = Uri.EMPTY;
            Bundle ilItemExtras = new Bundle();
            // intent is the one stored by loadForIntent and is read here on the background thread.
            ilItemExtras.putParcelable(Intent.EXTRA_INTENT, intent);
            ilItemExtras.putCharSequence("com.garrobex.menu.service.accountdisplayname", pAccountDisplayName);
            ilItemExtras.putCharSequence("com.garrobex.menu.service.accountname", pAccountName);
            ilItemExtras.putCharSequence("com.garrobex.menu.service.contact", pSendTo);
            int additionalMimeTypeCount = (pExtraMimeTypes == null) ? 0 : pExtraMimeTypes.size();
            if (additionalMimeTypeCount > 0) {
            	ilItemExtras.putStringArrayList("com.garrobex.menu.service.mimetypelist", pExtraMimeTypes);
            }

            RequestedItem ilItem = new RequestedItem(emptyUri, pMimeType, 0, pAccountId, pProfileValue);
            ilItem.setExtras(ilItemExtras);

            menuService.addRequestedItem(ilItem);

            return menuService.getMenuItemsWithFlags(context, 128);
        } catch (RuntimeException e) {
            Log.e("SmartIntentChooser",
                    "Menu services getMenuItems call resulted in exception. Possible version mismatch between menu service client and server",
                    e);
            return new ArrayList<MenuItemDetails>(0);
        }
    }

    // Go off to the provider to query accounts for each contact data.
    // This will produce an ordered account type list per account.
    private ArrayList<HubAccountType> queryAccountTypes(List<HubAccount> accounts) {
        // Rows must be sorted by account_id so that each account's rows are contiguous. The
        // grouping loop below depends on this.
        final String[] projection = new String[] {
            "account_id",
            "mime_type"
        };
        System.currentTimeMillis();
        Cursor cursor =  null;
        ArrayList<HubAccountType> result;

        try {

            ContentResolver contentResolver = context.getContentResolver();

            // Order must be present to allow for iteration to catch changes in the account column
            cursor = contentResolver.query(
                    AccountRegistryUris.withAccountRegistryAuthority(RegistryContract.DataUris.contentUri),
                    projection,
                    null, // selection
                    null, // selectionArgs
                    "account_id, mime_type"); // orderBy

            int count = cursor == null ? 0 : cursor.getCount();
            result = new ArrayList<HubAccountType>(count);

            if (count > 0) {
                int col_account_id = cursor.getColumnIndex("account_id");
                int col_mime_type = cursor.getColumnIndex("mime_type");

                // lastId starts at 0. For rows (5,a),(5,b),(7,c): build(0,[]) adds nothing, the
                // change to 7 builds 5 with [a,b], and the final call builds 7 with [c].
                long accountId = 0;
                long lastId = 0;

                // Mime types collected for the current account
                ArrayList<String> mimeTypes = new ArrayList<String>(50);

                while (cursor.moveToNext()) {
                    accountId = cursor.getLong(col_account_id);
                    if (accountId != lastId) {
                        result.addAll(buildAccountTypes(accounts, lastId, mimeTypes));
                        // The same list object is reused for each account, so it is emptied after
                        // every group.
                        mimeTypes.clear();

                        lastId = accountId;
                    }

                    mimeTypes.add(cursor.getString(col_mime_type));
                }

                // Catch last
                result.addAll(buildAccountTypes(accounts, accountId, mimeTypes));
            }
        } catch (Exception ex) {
            Log.e("SmartIntentChooser", "Exception fetching account mime types: " + ex);
            // Any failure discards the partial result and returns an empty list.
            return new ArrayList<HubAccountType>(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    // Look up an account and request off to any account menu service providers to obtain menu items
    // related to their content and the supplied mimeTypes.
    private List<HubAccountType> buildAccountTypes(List<HubAccount> accounts, long accountId, ArrayList<String> mimeTypes) {
        
        // Accounts missing from the list, such as unusable ones dropped by queryAccounts, produce
        // nothing.
        List<HubAccountType> result = new ArrayList<HubAccountType>();
        HubAccount account = findAccount(accounts, accountId);

        if (account != null && mimeTypes.size() > 0) {
            // This modifies the caller's list. Given the mime_type ordering, the first mime type
            // becomes the primary one and the rest are passed as extras.
            String mimeType = mimeTypes.remove(0);

            List<MenuItemDetails> menuItems = queryMenuItems(accountId, account.displayName, account.name, mimeType, mimeTypes, null, account.profileValue);
            for (MenuItemDetails currentItem : menuItems) {
                // Get mime type from menu result and map it to our HAT
                if (mimeTypes.size() > 0) {
                    String m = currentItem.getStringExtra("com.garrobex.menu.service.mimetype");
                    mimeType = m;
                }

                result.add(new HubAccountType(account, mimeType, currentItem));
            }
        }

        return result;
    }

    /**
     * Ordered by _id, so labels are handed out in id order and lower ids get the earlier
     * characters. Only usable accounts are kept.
     */
    private ArrayList<HubAccount> queryAccounts() {
        final String[] projection = new String[] {
            "_id",
            "display_name",
            "name",
            "application_name",
            "package_name",
            "type",
            "application_icon",
            "capabilities",
            "status"
        };
        System.currentTimeMillis();
        ArrayList<HubAccount> result;
        Cursor cursor = null;
        labelIndexType1 = 0;
        labelIndexType2 = 0;
        labelIndexType3 = 0;

        try {
            cursor = context.getContentResolver().query(
                AccountUris.withAccountAuthority(AccountContract.AccountColumns.contentUri),
                projection,
                null, // selection
                null, // selectionArgs
                "_id"); // orderBy

            int count = cursor == null ? 0 : cursor.getCount();
            result = new ArrayList<HubAccount>(count);

            if (count > 0) {
                int col__id = cursor.getColumnIndex("_id");
                int col_display_name = cursor.getColumnIndex("display_name");
                int col_name = cursor.getColumnIndex("name");
                int col_application_name = cursor.getColumnIndex("application_name");
                int col_package_name = cursor.getColumnIndex("package_name");
                int col_type = cursor.getColumnIndex("type");
                int col_application_icon = cursor.getColumnIndex("application_icon");
                int col_capabilities = cursor.getColumnIndex("capabilities");
                int col_status = cursor.getColumnIndex("status");

                while (cursor.moveToNext()) {
                    HubAccount account = new HubAccount(
                        cursor.getLong(col__id),
                        cursor.getString(col_display_name),
                        cursor.getString(col_name),
                        cursor.getString(col_application_name),
                        cursor.getString(col_package_name),
                        cursor.getString(col_type),
                        cursor.getInt(col_application_icon),
                        cursor.getLong(col_capabilities),
                        cursor.getInt(col_status));

                    if (account.isUsable()) {
                        assignLabel(account);
                        // The profile is read from the current row, so this must run before the
                        // next moveToNext.
                        account.profileValue = ProfileManager.getProfileFromCursor(context, cursor);

                        result.add(account);
                     }
                }
            }
        } catch (Exception ex) {
            Log.e("SmartIntentChooser", "Exception fetching accounts: " + ex);
            return new ArrayList<HubAccount>(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    static private HubAccount findAccount(List<HubAccount> accounts, long accountId) {
        for (HubAccount candidate : accounts) {
            if (candidate.id == accountId) {
                return candidate;
            }
        }
        return null;
    }

    static private HubAccountType findAccountType(List<HubAccountType> accountTypes,
                                                  long accountId, String mimeType) {
        // The first match wins. An empty mimeType matches any entry of the account. mimeType must
        // not be null.
        for (HubAccountType candidate : accountTypes) {
            if (candidate.account.id == accountId &&
                    (mimeType.isEmpty() ||
                    mimeType.equals(candidate.accountMimeType))) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Runs on the main thread from onPostExecute. Observers are notified synchronously, which
     * starts a FrecencyAdapter reload.
     */
    private synchronized void setData(List<HubAccount> newAccounts, List<HubAccountType> newAccountTypes) {
        accounts = newAccounts;
        accountTypes = newAccountTypes;
        notifyChanged();
    }

    // Assign labels to the accounts based on the account type.
    // Only account types 1, 2 and 3 get a label; others get an empty one.
    private void assignLabel(HubAccount account) {
        CharSequence primaryLabels = keypadLabels.getPrimaryLabels();
        CharSequence secondaryLabels = keypadLabels.getSecondaryLabels();
        CharSequence tertiaryLabels = keypadLabels.getTertiaryLabels();

        String label;
        // For example, with a secondary label string of length 3, the fourth type-2 account gets
        // "".
        switch (account.getAccountType()) {
        case 1:
            if (labelIndexType1 < tertiaryLabels.length()) {
                label = Character.toString(tertiaryLabels.charAt(labelIndexType1));
                ++labelIndexType1;
            } else {
                label = "";
            }
            break;
        case 2:
            if (labelIndexType2 < secondaryLabels.length()) {
                label = Character.toString(secondaryLabels.charAt(labelIndexType2));
                ++labelIndexType2;
            } else {
                label = "";
            }
            break;
        case 3:
            if (labelIndexType3 < primaryLabels.length()) {
                label = Character.toString(primaryLabels.charAt(labelIndexType3));
                ++labelIndexType3;
            } else {
                label = "";
            }
            break;
        default:
            label = "";
            break;
        }

        account.setLabel(label);
    }

    // Given an account id and mime type, find the matching HubAccountType
    // and, when a contact address is given, enrich it with the menu item
    // for that contact.
    //
    // This method is not trivially static because it relies
    // on the current (assumed existing and populated) state
    // of the current HubAccounts set.
    synchronized public HubAccountType resolveAccountType(long accountId, String mimeType, String contactAddr) {
        // A null or empty contactAddr returns the shared base entry as it is. With an address, the
        // first menu item wins, and an empty menu result gives null even though a base entry
        // exists.
        HubAccountType candidate;

        // Find match to get matching mimeType and accountId
        candidate = findAccountType(accountTypes, accountId, mimeType);
        if (candidate != null && contactAddr != null && !contactAddr.isEmpty()) {
            // Now ask menu service for candidate to get list of menu items
            final HubAccount account = candidate.account;

            List<MenuItemDetails> result =
                queryMenuItems(account.id, account.displayName, account.name, candidate.accountMimeType, null, contactAddr, account.profileValue);

            if (result.size() > 0) {
                // Works on a copy so that the shared entry in accountTypes keeps its base menu
                // item.
                candidate = new HubAccountType(candidate);
                candidate.menuItem = result.get(0);
            } else {
                Log.e("SmartIntentChooser", "Incomplete account: " +
                        candidate.describe() + ", with contact: " + contactAddr);
                return null;
            }
        }

        return candidate;
    }

    /**
     * Returns the live list without a copy. It is replaced, not changed, on the next load.
     */
    synchronized public List<HubAccountType> getAccountTypes() {
        return accountTypes;
    }

    private class LoadTask extends AsyncTask<Void, Void, Object[]> {

        @Override
        protected Object[] doInBackground(Void... params) {
            System.currentTimeMillis();

            Log.d("SmartIntentChooser", "starting HubAccounts.DoLoadAsync task");
            try {
                // Must run first: account types are built only for the accounts returned here,
                // which also carry the labels and profiles.
                ArrayList<HubAccount>  accounts = queryAccounts();
                // Hand the list over to queryAccountTypes so it can build the mime type mapping to each account
                ArrayList<HubAccountType>  accountTypes = queryAccountTypes(accounts);

                // Collections.sort is stable, so each account's entries keep the order they had
                // after the query.
                Collections.sort(accountTypes);

                return new Object[] {
                    accounts,
                    accountTypes
                    };
            } catch (Exception ex) {
                Log.e("SmartIntentChooser", "Exception loading account data in background: " + ex);

                return null;
            }
        }

        @Override
        protected void onPostExecute(Object[] pTable) {
            @SuppressWarnings("unchecked")
            ArrayList<HubAccount> accounts = (ArrayList<HubAccount>) pTable[0];
            @SuppressWarnings("unchecked")
            ArrayList<HubAccountType> accountTypes = (ArrayList<HubAccountType>) pTable[1];
            HubAccounts.this.setData(accounts, accountTypes);
        }
    }

    // Loads accounts and account types in a background thread and notifies
    // the observers when the data has changed
    public synchronized void loadForIntent(Intent intent) {
        // The intent is stored before the task starts because the background queries read it. Each
        // call starts a separate task, and overlapping loads apply their results in completion
        // order.
        this.intent = intent;
        new LoadTask().execute();
    }
}
