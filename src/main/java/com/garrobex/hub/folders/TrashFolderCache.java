package com.garrobex.hub.folders;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;

/**
 * Class to keep track of the PIM Group ID associated with a trash folder per account.
 */
public class TrashFolderCache {

    /**
     * SharedPreferences key which is used to persist the backing hash map.
     */
    private static final String TRASH_FOLDER_CACHE = "trash-folder-cache";

    /**
     * Maps accountId to their corresponding trash folder group ID.
     */
    private HashMap<Long,Long> folderGroups = new HashMap<>();

    private static final String TAG = "TrashFolderCache";

    private Context context;

    /**
     * Construct a TrashFolderCache.
     *
     * @param context from which the SharedPrefences are sourced.
     */
    protected TrashFolderCache(final Context context) {
        this.context = context;
        // Read in any previously saved values.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty string means nothing has been saved yet.
        final String jsonStr = prefs.getString(TRASH_FOLDER_CACHE, "");
        if(!jsonStr.equals("")) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                // Keys are account IDs and values are group IDs, both stored as strings by
                // updateCache. On a parse error, entries read before the failure are kept.
                Iterator keys = json.keys();
                while(keys.hasNext()) {
                    String key = (String)keys.next();
                    folderGroups.put(Long.parseLong(key), Long.parseLong(json.getString(key)));
                }
            } catch(JSONException e) {
                Logger.error(TAG, e, "Failed to read trash folder json.");
            } catch(NumberFormatException e) {
                Logger.error(TAG, e, "Failed to parse trash folder json");
                return;
            }
        }
    }

    /**
     * Extracts the Group ID from a folder URI.
     *
     * @param uri of PIM folder.
     * @return a group ID.
     */
    private long parseGroupId(String uri) {
        // Takes the text after the last '/', so "a/b/42" gives 42. A URI without '/', or with a
        // non-numeric tail, gives -1.
        final int idx = uri.lastIndexOf("/");
        if(idx == -1) {
            return -1L;
        }
        try {
            return Long.parseLong(uri.substring(idx + 1));
        } catch(Exception e) {
            Logger.error(TAG, e, "Failed to extract group ID from URI: " + uri);
        }
        return -1l;
    }

    /**
     * @param accountId to get ID for.
     * @return Group ID associated with accountId.
     */
    public Long getTrashGroupId(final long accountId) {
        // Returns null when no trash folder is cached for the account.
        return folderGroups.get(accountId);
    }

    /**
     * @param accountIds list of accounts to get ids for.
     * @return group Ids associated with the given list of accounts.
     */
    public Collection<Long> getTrashGroupIds(final List<Long> accountIds) {
        final Collection<Long> result = new ArrayList<>();
        // If null or empty array passed in, return nothing.
        if(accountIds == null || accountIds.size() == 0) {
            return result;
        }
        // Walks the cache rather than the request. Duplicate account IDs yield one group ID each,
        // unknown IDs are skipped, and order follows HashMap iteration.
        final Set<Long> keys = folderGroups.keySet();
        for(Long key : keys) {
            if(accountIds.contains(key)) {
                result.add(folderGroups.get(key));
            }
        }
        return result;
    }

    /**
     * Checks to see if the cache has any entries.
     *
     * @return true if the cache is not empty.
     */
    public boolean hasEntries() {
        return (folderGroups.size() > 0);
    }

    /**
     * Update the cache based on the folder passed in. If the folder is enabled for sync,
     * its group ID is stored for its account; otherwise the account's entry is removed
     * from the cache (if it exists).
     *
     * @param folder to lookup Trash folder for.
     */
    protected void updateCache(final PimFolder folder) {
        // If no group ID can be parsed, there is nothing we can do.
        final long groupId = parseGroupId(folder.getUri());
        if(groupId == -1) {
            return;
        }

        // If the folder has been disabled for sync, remove the cache entry.
        if (!folder.isSyncEnabled()) {
            // Returning here skips the preference write when nothing changed.
            if(!folderGroups.containsKey(folder.getAccountId())) {
                return;
            }
            folderGroups.remove(folder.getAccountId());

        } else {
            // If the cache is already up to date, just return.
            if(folderGroups.containsKey(folder.getAccountId())) {
                final long currId = folderGroups.get(folder.getAccountId());
                if(currId == groupId) {
                    return;
                }
            }
            // Update the trash folder cache with group of folder and its accountId.
            folderGroups.put(folder.getAccountId(), groupId);
        }

        // Update the underlying cache
        final JSONObject jsonObj = new JSONObject();
        // The whole map is rewritten on every change. commit writes synchronously on the calling
        // thread.
        final Set<Long> keys = folderGroups.keySet();

        try {
            for(Long key : keys) {
                jsonObj.put(key + "", folderGroups.get(key) + "");
            }
            String json = jsonObj.toString(2);
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString(TRASH_FOLDER_CACHE, json);
            editor.commit();

        } catch(JSONException e) {
            Logger.error(TAG, e, "Failed to persist trash folder metadata.");
        }
    }
}
