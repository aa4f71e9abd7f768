package com.garrobex.widget.smartintentchooser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import frecency.PermissionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages requests for frecency data based on Intent.
 */
class FrecencyData {
    /**
     * Represents a frecency data entry.
     */
    public static class FrecencyEntry {
        public String component;
        public long   accountId;
        public String accountMimeType;
        public String contactName;
        public String contactAddress;
        public String contactCategory;
        public String photoUri;
        public int    score;

        /**
         * Returns a copy of the supplied Intent with the component set based on the FrecencyEntry data.
         * 
         * @param in The Intent to copy.
         * @return A new Intent based on the input Intent with the appropriate component set.
         */
        public Intent withComponent(Intent in) {
            // Copying leaves the caller's Intent unchanged; only the returned copy gets the
            // component.
            Intent out = new Intent(in);

            // component must be in "package/class" form; unflattenFromString returns null for a
            // string without a slash, and setComponent(null) then clears any component on the
            // copy.
            out.setComponent(ComponentName.unflattenFromString(component));

            return out;
        }

        /**
         * @return A representation of this FrecencyEntry as a String.
         */
        @Override
        public String toString() {
            return "Component: " + component +
                " AccountId: " + accountId +
                " AccountMimeType: " + accountMimeType +
                " ContactName: " + contactName +
                " ContactAddress: " + contactAddress +
                " ContactCategory: " + contactCategory +
                " PhotoUri: " + photoUri +
                " Score: " + score;
        }
    };

    /**
     * List of FrecencyEntry instances
     */
    private List<FrecencyEntry> entries;

    /**
     * A Context instance to access the content resolver
     */
    private Context context;

    /**
     * Create the object and query to fill the FrecencyEntry list. If the query returns no entries
     * the list will be initialized with an empty collection.
     * 
     * @param context A Context instance to use to access the content resolver
     * @param intent The Intent the provider will use to match results.
     */
    public FrecencyData(Context context, Intent intent) {
        this.context = context;

        // The query runs synchronously here, so construct this off the main thread. Once the
        // constructor returns, entries is never null.
        query(intent);
    }

    /**
     * Query the provider and populate the collection.
     *
     * @param intent The Intent the provider will use to filter results.
     */
    private void query(Intent intent) {
        Cursor cursor = null;

        try {
            cursor = PermissionManager.queryFrecency(context, intent.getAction(), intent.getType());

            // A missing cursor and a cursor with no rows both give an empty list rather than null.
            if (cursor == null || cursor.getCount() == 0) {
                entries = new ArrayList<FrecencyEntry>(0);
            } else {
                // getCount is only an upper bound for the capacity, because rows without a contact
                // address are dropped below.
                List<FrecencyEntry> newEntries = new ArrayList<FrecencyEntry>(cursor.getCount());

                int col_component = cursor.getColumnIndex("component");
                int col_accountId = cursor.getColumnIndex("account_id");
                int col_mimeType = cursor.getColumnIndex("account_mime_type");
                int col_contactName = cursor.getColumnIndex("contact_name");
                int col_contactAddr = cursor.getColumnIndex("contact_address");
                int col_contactCategory = cursor.getColumnIndex("contact_category");
                int col_photoThumbUri = cursor.getColumnIndex("photo_thumbnail_uri");
                int col_score = cursor.getColumnIndex("frecency_score");

                while (cursor.moveToNext()) {
                    // Skip rows without a contact address.
                    if (!TextUtils.isEmpty(cursor.getString(col_contactAddr))) {
                        FrecencyEntry entry = new FrecencyEntry();

                        entry.component = cursor.getString(col_component);
                        entry.accountId = cursor.getLong(col_accountId);
                        entry.accountMimeType = cursor.getString(col_mimeType);
                        entry.contactName = cursor.getString(col_contactName);
                        entry.contactAddress = cursor.getString(col_contactAddr);
                        entry.contactCategory = cursor.getString(col_contactCategory);
                        entry.photoUri = cursor.getString(col_photoThumbUri);
                        entry.score = cursor.getInt(col_score);

                        newEntries.add(entry);
                    }
                }

                // The list is published only after every row has been read. A failure partway
                // through therefore never leaves a partial list, because the catch replaces it.
                entries = newEntries;
            }
        } catch (Exception ex) {
            // Any failure, including one from the provider, gives an empty list, so getEntries
            // never returns null after construction.
            entries = new ArrayList<FrecencyEntry>(0);

            Log.e("SmartIntentChooser", "Exception fetching analytics data: " + ex);
        } finally {
            // Runs on every path, including the exception path, so the cursor is always released.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * @return The collection of FrecencyEntry instances returned from the provider.
     */
    public List<FrecencyEntry> getEntries() {
        return entries;
    }
}
