package app.textstyle;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import provider.AccountContract;
import provider.AccountRegistryUris;
import provider.AccountUris;

import app.device.LogConfig;
import app.log.Logger;

/**
 * cache of décor items; entry point to use décor
 */
@SuppressWarnings("WeakerAccess")
public final class DecorCache
    {
    /**
     * accounts
     */
    private static final LinkedHashMap<Long, DecorCacheEntry> cache = new LinkedHashMap<>(20);

    /**
     * clears whole database-related decor cache
     */
    @SuppressWarnings("unused")
    public static void clear()
        {
        // Every access to cache synchronizes on it. 20 is only the initial capacity, and entries
        // are never evicted. Entries already handed out keep their rows after clearing.
        synchronized (cache)
            {
            cache.clear();
            }
        }

    /**
     * read position and icon properties to create an icon structure for DecorSet entity
     *
     * @param context  execution context
     * @param accountId account ID these indices will be applied for
     * @param templateId account template identifier for which this scheme is desired
     * @param c        cursor to read column data
     * @return icon
     */
    private static DecorIcon readIcon(@NonNull Context context, @NonNull Cursor c, final long accountId, @NonNull String mimeType, final int templateId)
        {
        // Interned so the many rows of one package share a single string. The column must be
        // non-null or intern throws.
        String packageName = c.getString(c.getColumnIndexOrThrow("package_name")).intern();

        int resourceId = c.getInt(c.getColumnIndexOrThrow("element_resource_id"));
        String resourceName = c.getString(c.getColumnIndexOrThrow("element_resource_name"));
        int position = c.getInt(c.getColumnIndexOrThrow("element_position"));
        long state = c.getLong(c.getColumnIndexOrThrow("item_state"));

        int descriptionResourceId = c.getInt(c.getColumnIndexOrThrow("element_description_resource_id"));
        String descriptionName = c.getString(c.getColumnIndexOrThrow("element_description_resource_name"));

        // Only ids and names are recorded here; the drawable is resolved on the first getIcon.
        DecorIcon icon = new DecorIcon(context, accountId, packageName, mimeType, templateId);
        icon
        .withResourceId(resourceId)
        .withResourceName(resourceName)
        .withState(state)
        .withPackageName(packageName)
        .withPosition(position)
        .withDescriptionResourceId(descriptionResourceId)
        .withDescriptionName(descriptionName);

        return icon;
        }

    /**
     * read position and style properties to create a text style structure for DecorSet entity
     *
     * @param context   execution context
     * @param accountId account ID these indices will be applied for
     * @param templateId account template identifier for which this scheme is desired
     * @param c         cursor to read column data
     * @return text style
     */
    private static TextStyleBuilder readTextStyle(@NonNull Context context, @NonNull Cursor c, final long accountId, @NonNull String mimeType, final int templateId)
        {
        int position = c.getInt(c.getColumnIndexOrThrow("element_position"));
        int style = c.getInt(c.getColumnIndexOrThrow("element_style"));
        String packageName = c.getString(c.getColumnIndexOrThrow("package_name")).intern();

        int descriptionResourceId = c.getInt(c.getColumnIndexOrThrow("element_description_resource_id"));
        String descriptionName = c.getString(c.getColumnIndexOrThrow("element_description_resource_name"));

        // As with icons, only values from the current row are stored and nothing is resolved here.
        TextStyleBuilder styleRole = new TextStyleBuilder(context, accountId, packageName, mimeType, templateId);
        styleRole.setAlignment(position).setColor(descriptionResourceId).setFontFamily(descriptionName).setStyleFlags(style);

        return styleRole;
        }

    /**
     * simple container for display elements
     */
    private static class DecorCacheEntry
        {
        /**
         * map contained elements to applicability mask
         */
        public LinkedHashMap<String, LinkedHashMap<Long, DecorSet>> elementsByKey;

        /**
         * create container object
         */
        private DecorCacheEntry()
            {
            // Maps makeKey(mimeType, templateId) to item_state to the DecorSet of those rows. It
            // is guarded by synchronizing on this entry.
            elementsByKey = new LinkedHashMap<>();
            }

        public static DecorCacheEntry create()
            {
            return new DecorCacheEntry();
            }

        public static String makeKey(String mimeType, int templateId)
            {
            // E.g. "text/plain" and 3 give "text/plain::3".
            return mimeType + "::" + templateId;
            }
        }

    /**
     * load decor entities for a given account
     */
    private static void loadRows(Context context, long accountId, DecorCacheEntry container)
        {
        // Callers must hold the entry's lock, as loadAccount does. Rows are appended, so a reload
        // must clear the entry first.
        try (Cursor c = context.getContentResolver()
                        .query(AccountRegistryUris.withAccountRegistryAuthority(DecorContract.DecorElements.contentUri),
                               DecorContract.DecorElements.projection,
                               "account_id=?",
                               new String[]{String.valueOf(accountId)}, null))
            {
            if (c != null)
                {
                int mimeTypeIndex = c.getColumnIndexOrThrow("mime_type");
                int templateIdIndex = c.getColumnIndexOrThrow("template_id");
                int stateIndex = c.getColumnIndexOrThrow("item_state");
                int typeIndex = c.getColumnIndexOrThrow("element_type");

                // Each row lands in the set for its key and exact item_state. Rows with equal
                // state share one set, in row order.
                while (c.moveToNext())
                    {
                    try
                        {
                        String mimeType = c.getString(mimeTypeIndex).intern();
                        int templateId = c.getInt(templateIdIndex);
                        long itemState = c.getLong(stateIndex);
                        String key = DecorCacheEntry.makeKey(mimeType, templateId);
                        // get state set for mime type
                        LinkedHashMap<Long, DecorSet> stateSetByMime = container.elementsByKey.get(key);

                        if (stateSetByMime == null)
                            {
                            stateSetByMime = new LinkedHashMap<>();

                            container.elementsByKey.put(key, stateSetByMime);
                            }

                        DecorSet elementSet = stateSetByMime.get(itemState);
                        if (elementSet == null)
                            {
                            elementSet = new DecorSet();
                            stateSetByMime.put(itemState, elementSet);
                            }

                        // The set is created before the type check, so a state whose rows are all
                        // of another type maps to an empty set.
                        int type = c.getInt(typeIndex);
                        if (type == ElementKind.Icon.getIndex())
                            {
                            DecorIcon element = readIcon(context, c, accountId, mimeType, templateId);
                            elementSet.addIcon(element);
                            }
                        else if (type == ElementKind.TextStyle.getIndex())
                            {
                            elementSet.addTextStyle(readTextStyle(context, c, accountId, mimeType, templateId));
                            }
                        }
                    catch (IllegalStateException e)
                        {
                        // Only the failing row is skipped; the loop continues with the next one.
                        Logger.error(LogConfig.logTag, e, "%s - skipping row for account %d, see CursorWindow log tag", Logger.getCallerInfo(), accountId);
                        }
                    }

                // getCount includes skipped rows.
                Logger.info(LogConfig.logTag, "Loaded %d decor rows for accountId=%d", c.getCount(), accountId);
                }
            else
                {
                // A null cursor leaves the entry empty, so the next get queries again.
                Logger.debug(LogConfig.logTag, "%s - null database cursor", Logger.getCallerInfo());
                }
            }
        }

    /**
     * merge all sets of the given entry/key whose state bits are all contained in the given mask
     * @param entry decoration element entry from which elements will be obtained
     * @param key mime type and template key
     * @param stateMask bits to match
     * @return new set of elements with all collected elements, or null if nothing is cached for the key
     */
    private static DecorSet filterByMask(DecorCacheEntry entry, String key, long stateMask)
        {
        DecorSet decorSet = null;

        synchronized (entry)
            {
            HashMap<Long, DecorSet> stateSet = entry.elementsByKey.get(key);

            if (stateSet != null)
                {
                // A fresh set is returned, so merging never alters the cached sets, though it
                // shares their icon and style objects. If the key exists but no state matches, the
                // set is empty rather than null.
                decorSet = new DecorSet();
                Set<Long> stateMasks = stateSet.keySet();

                // LinkedHashMap keeps row order, which decides primary-icon ties when merging.
                for (long stateFlags : stateMasks)
                    {
                    // Subset test: a set applies when all its bits are in stateMask. E.g. mask
                    // 0b0110 takes sets keyed 0, 0b0010 and 0b0110 but not 0b0011; key 0 always
                    // matches.
                    if ((stateMask & stateFlags) == stateFlags)
                        {
                        DecorSet singleSet = stateSet.get(stateFlags);

                        decorSet.mergeFrom(singleSet);
                        }
                    }
                }
            }

        return decorSet;
        }

    /**
     * get set of elements for combined state bitmask defined by set bits on the states parameter
     * @param context resolution context
     * @param accountId account ID
     * @param templateId template ID
     * @param mimeType mime type (e.g., text/plain)
     * @param stateMask state bits to apply
     * @return decoration set, possibly empty
     */
    public static DecorSet get(Context context, long accountId, final int templateId, String mimeType, long stateMask)
        {
        DecorCacheEntry container;
        DecorSet decorSets = null;

        // Only the lookup holds the cache lock. Loading runs outside it, under the entry's own
        // lock.
        synchronized (cache)
            {
            container = cache.get(accountId);
            }

        if (container == null)
            {
            Logger.info(LogConfig.logTag, "decor not loaded for account %d; loading", accountId);

            container = loadAccount(context, accountId, false);
            }

        String key = DecorCacheEntry.makeKey(mimeType, templateId);

        decorSets = filterByMask(container, key, stateMask);
        // null means the key has no rows at all, not that nothing matched the mask. The forced
        // reload clears the whole account, so a key without provider rows reloads it on every
        // call.
        if (decorSets == null)
            {
            // reload, then see what we got
            Logger.info(LogConfig.logTag, "decor cache missed; reloading...");

            container = loadAccount(context, accountId, true);

            decorSets = filterByMask(container, key, stateMask);
            if (decorSets == null)
                {
                Logger.debug(LogConfig.logTag, "decor not available after forced reload");
                // Callers never receive null.
                decorSets = new DecorSet();
                }
            }

        return decorSets;
        }

    /**
     * return identifiers of all accounts whose capabilities do not have bit 0x40000000 set
     * @param context execution context
     * @return list of account identifiers
     */
    private static Queue<Long> queryAccountIds(final Context context)
        {
        Queue<Long> accountIds = new LinkedList<>();
        try (Cursor c = context.getContentResolver().query(AccountUris.withAccountAuthority(AccountContract.AccountColumns.contentUri), new String[]{"_id", "capabilities"}, null, null, null))
            {
            if (c != null)
                {
                int idIndex = c.getColumnIndexOrThrow("_id");
                int capsIndex = c.getColumnIndexOrThrow("capabilities");

                while (c.moveToNext())
                    {
                    long capabilities = c.getLong(capsIndex);

                    // Accounts with bit 30 (0x40000000) set in capabilities are left out.
                    if (((capabilities & 0x40000000L) == 0))
                        {
                        accountIds.add(c.getLong(idIndex));
                        }
                    }
                }
            else
                {
                // A null cursor yields an empty queue, so preload loads nothing.
                Logger.debug(LogConfig.logTag, "%s: account list query failed", Logger.getCallerInfo());
                }
            }

        return accountIds;
        }

    /**
     * get or create the cache entry of an account, loading its rows when it is empty or a reload is requested
     * @param context execution context
     * @param accountId account ID
     * @param reload true to drop the cached rows first
     * @return cache entry of the account
     */
    private static DecorCacheEntry loadAccount(Context context, long accountId, boolean reload)
        {
        DecorCacheEntry container;

        // Creating the entry under the cache lock makes concurrent callers share one entry per
        // account.
        synchronized (cache)
            {
            container = cache.get(accountId);

            if (container == null)
                {
                container = DecorCacheEntry.create();

                cache.put(accountId, container);
                }
            }

        // Loading under the entry lock makes a second caller wait, then find the entry filled and
        // skip the query.
        synchronized (container)
            {
            if (reload)
                {
                container.elementsByKey.clear();
                }

            // An account with no rows stays empty and is queried again on every call.
            if (container.elementsByKey.isEmpty())
                {
                loadRows(context, accountId, container);
                }
            }

        return container;
        }

    /**
     * load decorations for all accounts
     */
    public static void preload(final Context context)
        {
        // Clearing first drops accounts no longer returned. A get during preload loads its account
        // on demand.
        clear();

        for (Long accountId : queryAccountIds(context))
            {
            loadAccount(context, accountId, false);
            }
        }
    }
