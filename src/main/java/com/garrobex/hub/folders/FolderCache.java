/*
 * Keeps an in-memory table of email folders for each watched account and tells registered
 * listeners when folders are added, updated, removed or fully loaded. watchAccount places one
 * AccountFolderLoader in a slot of the watchers list, and its loader id is the slot index plus
 * 100; unwatchAccount destroys that loader, frees the slot for reuse and drops the account's
 * cached folders. Loader results are debounced on a Handler and then processed in an AsyncTask.
 * The first cursor fills the table with add notifications suppressed, and later cursors are passed
 * to compareCursors together with a copy of the previous one. Every notification is posted back
 * through the handler, and every access to folderTable synchronizes on the table itself.
 */
package com.garrobex.hub.folders;

import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;

import app.account2.AccountRecord;
import app.datagraph.DataGraphUris;
import app.folders.query.FolderActionListener;
import app.folders.query.FolderActionNotifier;
import app.folders.query.FolderLookup;
import app.log.Logger;
import app.query.CursorMapper;
import app.query.CursorWatcher;
import app.query.NullableLoaderManager;
import app.util.Predicate;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.hub.folders.FolderChange.FolderUpdateReason;
import com.garrobex.hub.perspective.PerspectiveManager;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import app.query.QueryClauses;
import data.query.ContentQueryBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Caches the folders as long as the account is monitored, allowing
 * queries of them without having to query the underlying provider.
 * </p>
 * Provides easy access for business logic for operations with the cached folders
 *
 */
public class FolderCache implements FolderLookup {
    /**
     * Slot list in which index i belongs to loader id 100 + i; a null entry is a slot freed by
     * unwatchAccount, which findFreeSlot hands out again. Unlike folderTable, it is accessed
     * without a lock.
     */
    private final List<Pair<Long, AccountFolderLoader>> watchers = new ArrayList<>();

    /**
     * The cached folders, keyed by account id and folder id.
     */
    private final Table<Long, Long, PimFolder> folderTable = HashBasedTable.create();

    /**
     * The registered event listeners.
     */
    private final FolderActionNotifier observers = new FolderActionNotifier();

    /**
     * The data mapper for the folders.
     */
    private final CursorMapper<PimFolder> folderFactory = PimFolder.CONVERTER;

    /**
     * Which loader is used to read the folders and trigger actions.
     */
    private NullableLoaderManager loaderManager;

    /**
     * When true, it is not necessary to raise notification of an added folder.
     */
    private boolean loadingFolders = false;

    /**
     * For handling delayed operations
     */
    private Handler handler = new Handler();

    /**
     * Used to map cursor rows to folders in onRowAdded and onRowRemoved, to read a profile from a
     * cursor, and passed to every AccountFolderLoader.
     */
    private Context context;
    /**
     * Receives every added or updated folder whose folder type is 5.
     */
    private TrashFolderCache trashFolderCache;
    /**
     * Stays null until setPerspective is called; in that case onRowUpdated takes the profile from
     * the cursor instead of from the account.
     */
    private PerspectiveManager perspective;


    /**
     * Creates an instance of the controller.
     *
     * @param context
     *         The context used for accessing the content provider.
     */
    public FolderCache(final Context context, final NullableLoaderManager manager) {
        this.context = context;
        this.loaderManager = manager;
        this.trashFolderCache = new TrashFolderCache(context);
    }

    /**
     * Collects the chain of parent folders of the supplied folder.
     *
     * @param root Folder whose parents we want
     */
    private Collection<PimFolder> collectChildren(long accountId, final PimFolder root) {
        // Despite its name, walks upward. It finds the folder whose id equals root's parent id,
        // recurses on it first and adds it afterwards, so the result runs from the topmost
        // ancestor down to root's direct parent, without root itself. For example, if C's parent
        // is B, B's parent is A and A's parent id is -1, C yields [A, B]. A parent id of -1 ends
        // the chain.
        final Collection<PimFolder> children = new LinkedHashSet<>();
        if (root.getFolderId() != -1L) {
            final Map<Long, PimFolder> folderMap;
            synchronized (folderTable) {
                // Copies the row while holding the lock, so the loop runs on a snapshot that
                // loader callbacks on other threads cannot change in the middle.
                folderMap = new LinkedHashMap<>(folderTable.row(accountId));
            }
            for (PimFolder folder : folderMap.values()) {
                // Is this the parent folder?
                if (folder.getId() == root.getFolderId()) {
                    children.addAll(collectChildren(accountId, folder));
                    children.add(folder);
                    break;
                }
            }
        }
        return children;
    }

    /**
     * Linear scan that skips freed (null) slots and returns the first slot holding this account,
     * or -1 if there is none.
     */
    private int indexOfAccount(long acctId) {
        int size = watchers.size();

        for (int i = 0; i < size; i++) {
            Pair<Long, AccountFolderLoader> entry = watchers.get(i);

            if (entry != null && entry.first == acctId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Inverse of toLoaderId. For example, loader id 102 maps to slot 2 and returns that slot's
     * account. Ids outside the list, or ids of freed slots, give -1.
     */
    private long accountIdAt(int position) {
        int index = position - 100;
        Pair<Long, AccountFolderLoader> entry;

        if (index >= 0 && index < watchers.size()) {
            entry = watchers.get(index);
        } else {
            entry = null;
        }

        return entry != null ? entry.first : -1;
    }

    /**
     * Scan the watchers list for first free slot.
     *
     * @return the index of the slot or the list size.
     */
    private int findFreeSlot() {
        // Reusing a freed slot keeps loader ids small and stable. For example, slots [A, null, B]
        // give 1, and [A, B] gives 2.
        int size = watchers.size();
        int freeIdx = -1;

        for (int i = 0; i < size; i++) {
            Pair<Long, AccountFolderLoader> p = watchers.get(i);

            // No watcher, so assume free...
            if (p == null) {
                freeIdx = i;
                break;
            }
        }

        // If not found a free slot, then return end of list,
        // i.e. create new entry.
        if (freeIdx < 0) {
            freeIdx = watchers.size();
        }

        return freeIdx;
    }

    private void putWatcher(int idx, long acctId, AccountFolderLoader watcher) {
        // idx comes from findFreeSlot and is never larger than the size, so it either overwrites a
        // freed slot or appends exactly at the end.
        if (idx < watchers.size()) {
            watchers.set(idx, Pair.create(acctId, watcher));
        } else {
            watchers.add(idx, Pair.create(acctId, watcher));
        }
    }

    @Override
    public Collection<PimFolder> getFolders(long accountId, Predicate<PimFolder> predicate) {
        // Returns, in snapshot order, the folders of the account that pass the predicate. When the
        // predicate reports isAlwaysFalse, the ancestor chain from collectChildren is added before
        // each matching folder, and the LinkedHashSet keeps an ancestor that is shared by several
        // matches only once, at its first position.
        final Collection<PimFolder> folders = new LinkedHashSet<>();
        final Map<Long, PimFolder> folderMap;
        synchronized (folderTable) {
            folderMap = new LinkedHashMap<>(folderTable.row(accountId));
        }
        if (null != folderMap) {
            for (PimFolder folder : folderMap.values()) {
                if (predicate.test(folder)) {
                    if (predicate.isAlwaysFalse()) {
                        folders.addAll(collectChildren(accountId, folder));
                    }
                    folders.add(folder);
                }
            }
        }
        return folders;
    }

    @Override
    public PimFolder getFolder(long accountId, long folderId) {
        // Returns null when the account is not watched or the folder is not cached.
        synchronized (folderTable) {
            return folderTable.get(accountId, folderId);
        }
    }

    public TrashFolderCache getTrashFolderCache() {
        return trashFolderCache;
    }

    public void addObserver(final FolderActionListener listener) {
        // Listeners are called later from NotifyRunnable on the handler, never directly from a
        // loader callback.
        observers.registerObserver(listener);
    }


    public void setPerspective(PerspectiveManager perspective) {
        this.perspective = perspective;
    }

    /**
     * Add an account to be monitored. Starts the loader.
     *
     * @param accountId Id of the account to be monitored for changes
     */
    public void watchAccount(long accountId, ProfileValue profileValue) {
        // The chosen slot determines the loader id (100 + slot), which accountIdAt later turns
        // back into this account id.
        int loaderId = findFreeSlot();
        AccountFolderLoader watcher
                = new AccountFolderLoader(toLoaderId(loaderId), accountId, profileValue, context, loaderManager);

        putWatcher(loaderId, accountId, watcher);

        // The watcher is stored before its loader starts, so a load that finishes can already map
        // its loader id back to the account.
        watcher.startLoader();

        Logger.info("FolderCache", "Watching  %s, at position %d.",
                accountId, loaderId);
    }

    public void startWatching() {
        Logger.info("FolderCache", "start watching Folder for accounts");
        // Restarts the loader of every occupied slot, for example after stopWatching. Cached
        // folders are left as they are.
        int size = watchers.size();
        for (int i = 0; i < size; i++) {
            Pair<Long, AccountFolderLoader> p = watchers.get(i);
            if (p != null) {
                p.second.startLoader();
            }
        }
    }

    /**
     * Stop an account from being monitored
     *
     * @param accountId Id of the account that should no longer be monitored
     */
    public void unwatchAccount(long accountId) {
        int idx = indexOfAccount(accountId);
        if (idx < 0) {
            return;
        }
        // The loader is destroyed with the id of its slot before the slot is nulled, because
        // afterwards the id can no longer be derived from the account. Clearing the row removes
        // the account's cached folders, and no notification is sent for them.
        loaderManager.destroyLoader(toLoaderId(idx));
        watchers.set(idx, null);
        synchronized (folderTable) {
            folderTable.row(accountId).clear();
        }
    }

    public void stopWatching() {
        // Stops the loaders but keeps both the slots and the cached folders, so startWatching can
        // resume with the same loader ids.
        int size = watchers.size();

        for (int i = 0; i < size; i++) {
            Pair<Long, AccountFolderLoader> p = watchers.get(i);
            if (p != null) {
                p.second.stopLoader();
            }
        }
    }

    // Implementation detail: Convert an index value to a loader ID.
    private int toLoaderId(int index) {
        // This base must match the 100 subtracted in accountIdAt, otherwise loaded cursors would
        // be attributed to the wrong account.
        final int loaderIdBase = 100;

        return loaderIdBase + index;
    }

    /**
     * Watches the folder rows of one account. loadDelay debounces loader results and is raised to
     * 100 after a failed load; notifyDelay debounces add notifications. pendingLoad and
     * pendingNotify hold the last runnable posted, so that it can be cancelled.
     */
    class AccountFolderLoader extends CursorWatcher {
        int loadDelay = 25;
        int notifyDelay = 25;
        private long accountId;
        private ProfileValue profileValue;

        private LoadFinishedRunnable pendingLoad;
        private NotifyRunnable pendingNotify;

        AccountFolderLoader(int loaderId, long accountId, ProfileValue profileValue, Context context, NullableLoaderManager loaderManager) {
            super(loaderId, context, loaderManager, PimFolder.URI_PROJECTION);
            this.accountId = accountId;
            this.profileValue = profileValue;
        }

        private Map<FolderUpdateReason, Object> toFieldMap(PimFolder folder) {
            // Snapshot of the compared fields, keyed by reason. Each reason is filled from the
            // getter paired with it here, and changedFields reports exactly those pairings.
            Map<FolderUpdateReason, Object> map = new HashMap<>();
            map.put(FolderUpdateReason.FOLDER_UPDATE_ID, folder.getId());
            map.put(FolderUpdateReason.FOLDER_UPDATE_SOURCE, folder.getUri());
            map.put(FolderUpdateReason.FOLDER_UPDATE_PARENT, folder.getFolderId());
            map.put(FolderUpdateReason.FOLDER_UPDATE_ACCOUNT, folder.getAccountId());
            map.put(FolderUpdateReason.FOLDER_UPDATE_NAME, folder.getDisplayName());
            map.put(FolderUpdateReason.FOLDER_UPDATE_MIME, folder.getMimeType());
            map.put(FolderUpdateReason.FOLDER_UPDATE_SYNCSTATE, folder.getSubState());
            map.put(FolderUpdateReason.FOLDER_UPDATE_SYNCMODE, folder.isSyncEnabled());
            map.put(FolderUpdateReason.FOLDER_UPDATE_CAPABILITIES, folder.getCapabilities());
            map.put(FolderUpdateReason.FOLDER_UPDATE_CREATED_ON_SERVER, folder.isDeletable());
            map.put(FolderUpdateReason.FOLDER_UPDATE_HAS_SYNCED, folder.isVisible());
            map.put(FolderUpdateReason.FOLDER_UPDATE_HAS_SYNCED_ON_DEMAND, folder.isSelectable());
            map.put(FolderUpdateReason.FOLDER_UPDATE_SYSTEM_STATE, folder.getSystemState());
            return map;
        }

        private ArrayList<FolderUpdateReason> changedFields(PimFolder folderA, PimFolder folderB) {
            // Only keys whose value in folderB is non-null are compared; onRowUpdated passes the
            // cached folder as folderB. For example, a cached name "Inbox" against a new name
            // "Mail" yields FOLDER_UPDATE_NAME. The result order follows HashMap iteration and is
            // not specified.
            ArrayList<FolderUpdateReason> changes = new ArrayList<>();
            Map<FolderUpdateReason, Object> folderBMap = toFieldMap(folderB);
            Map<FolderUpdateReason, Object> folderAMap = toFieldMap(folderA);

            for (FolderUpdateReason key : folderBMap.keySet()) {
                Object valueB = folderBMap.get(key);
                if (valueB != null) {
                    Object valueA = folderAMap.get(key);
                    if (!valueB.equals(valueA)) {
                        changes.add(key);
                    }
                }
            }
            return changes;
        }

        @Override
        public void onRowAdded(Cursor cursor) {
            // The folder is mapped with the context, whereas onRowUpdated maps without it and sets
            // the profile itself.
            PimFolder folder = folderFactory.map(cursor, context);
            synchronized (folderTable) {
                Logger.debug("FolderCache", "Added folder %s for account %d",
                        folder.getDisplayName(), folder.getAccountId());

                if (folder.getFolderType() == 5) {
                    trashFolderCache.updateCache(folder);
                }
                // A put with an existing account and folder id replaces the cached folder.
                folderTable.put(folder.getAccountId(), folder.getId(), folder);
                // Don't notify if we are just populating the cache
                if (!loadingFolders) {
                    java.util.ArrayList<FolderUpdateReason> reasons = new ArrayList<>();
                    reasons.add(FolderUpdateReason.FOLDER_ADD);
                    FolderChange change = new FolderChange(reasons, folder.getAccountId(), folder);
                    // Cancels a not-yet-run add notification for the same account, so a burst of
                    // adds within notifyDelay ms is reported once, for the last folder only. For
                    // example, adds of X and then Y 10 ms apart notify only Y.
                    if (pendingNotify != null) {
                        if (pendingNotify.change.getAccountId() == change.getAccountId()) {
                            handler.removeCallbacks(pendingNotify);
                        }
                    }
                    pendingNotify = new NotifyRunnable(change, 0);
                    handler.postDelayed(pendingNotify, notifyDelay);
                }
            }
        }

        @Override
        protected Bundle createLoaderArgs() {
            // Queries the linked-entity URI with queryMode 3, limited to this account and the
            // email folder mime type. The "query" and "profile_value" keys are what the loader
            // reads back.
            Bundle args = new Bundle();

            Uri linkedUri = DataGraphUris.LINKED_ENTITY_URI.buildUpon()
                    .appendQueryParameter("queryMode", Integer.toString(3)).build();

            ContentQueryBuilder builder = new ContentQueryBuilder();
            builder.setProjection(PimFolder.FOLDER_PROJECTION_WITH_PARENT).setUri(linkedUri);
            builder.where(QueryClauses.equalTo("account_id", accountId));
            builder.where(QueryClauses.equalTo("mime_type",
                    "vnd.android.cursor.item/vnd.bb.email-folder"));
            ContentQuery query = builder.build();

            Logger.debug("FolderCache", "Folder Query profile %s: %s", profileValue.toString(), query.toString());
            args.putParcelable("query", query);
            args.putParcelable("profile_value", profileValue);
            return args;
        }

        @Override
        public boolean onInitialLoad(int id, Cursor cursor) {
            // Expects the cursor on its first row, which LoadFoldersIntoCacheTask arranges. The
            // count check keeps an empty cursor from being read, and the do/while loop then visits
            // every row.
            Logger.debug("FolderCache", "FolderCache loadFullCursor");
            long start = System.currentTimeMillis();

            // Suppress add notifications while the cache is being populated.
            synchronized (folderTable) {
                loadingFolders = true;
                try {
                    if (cursor.getCount() > 0) {
                        do {
                            onRowAdded(cursor);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    // Processing for row added events can now create new row added
                    // notifications
                    loadingFolders = false;
                }
            }
            // Map the cursor loader id to an account id. Notify any eventual observers of the loaded folders
            long loadedAccountId = accountIdAt(id);

            // A FOLDER_NONE change with a null folder is posted without delay as type 3. It is
            // skipped when the loader id no longer maps to a slot.
            if (loadedAccountId >= 0) {
                java.util.ArrayList<FolderUpdateReason> reasons = new ArrayList<>();
                reasons.add(FolderUpdateReason.FOLDER_NONE);
                FolderChange change = new FolderChange(reasons, loadedAccountId, null);
                handler.post(new NotifyRunnable(change, 3));
            }

            Logger.debug("FolderCache", "Load %d Folders in time %d", cursor.getCount(),
                    (System.currentTimeMillis() - start));
            return true;
        }

        @Override
        public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
            // Debounce: each new cursor cancels the previously posted runnable if it has not run
            // yet, so only the last result within loadDelay ms is processed.
            if (cursor == null) {
                return;
            }

            Logger.debug("FolderCache", "onLoadFinished loader id%d actId %d", loader.getId(), accountId);

            if (pendingLoad != null) {
                handler.removeCallbacks(pendingLoad);
            }

            pendingLoad = new LoadFinishedRunnable(loader, cursor);
            handler.postDelayed(pendingLoad, loadDelay);
        }

        @Override
        public void onRowRemoved(final Cursor cursor) {
            // Removal is notified at once as type 2, whether or not the folder was cached.
            PimFolder folder = folderFactory.map(cursor, context);
            synchronized (folderTable) {
                folderTable.remove(folder.getAccountId(), folder.getId());
            }

            java.util.ArrayList<FolderUpdateReason> reasons = new ArrayList<>();
            reasons.add(FolderUpdateReason.FOLDER_REMOVE);
            FolderChange change = new FolderChange(reasons, folder.getAccountId(), folder);
            handler.post(new NotifyRunnable(change, 2));

            Logger.info("FolderCache", "Removed folder %s for account %d",
                    folder.getDisplayName(), folder.getAccountId());
        }

        @Override
        public void onRowUpdated(final Cursor cursor) {
            ArrayList<FolderUpdateReason> reasons = new ArrayList<>();
            // Mapped without the context. The profile comes from the perspective's account when
            // one is found, and otherwise from the cursor.
            PimFolder folder = folderFactory.map(cursor);
            AccountRecord account;
            ProfileValue profileValue = null;
            if (perspective != null) {
                account = perspective.getAccount(folder.getAccountId());
                if (account != null) {
                    profileValue = account.getProfile();
                }
            }
            folder.setProfileValue(profileValue == null ? ProfileManager.getProfileFromCursor(context, cursor) : profileValue);
            boolean update = false;
            synchronized (folderTable) {
                if (folder.getFolderType() == 5) {
                    trashFolderCache.updateCache(folder);
                }
                PimFolder compareFolder = folderTable.get(folder.getAccountId(), folder.getId());

                // A cached folder is replaced only when at least one field differs. An unknown
                // folder is logged and is neither inserted nor notified, and an unchanged folder
                // causes nothing.
                if (compareFolder != null) {
                    reasons = changedFields(folder, compareFolder);
                    if (!reasons.isEmpty()) {
                        folderTable.put(folder.getAccountId(), folder.getId(), folder);
                        update = true;
                    }
                } else {
                    Logger.error("FolderCache", "Update Failed! Folder %d not in cache",
                            folder.getId());
                }
            }
            // Do the notifications outside the block above
            if (update) {
                Logger.info("FolderCache", "Updated folder %s for account %d",
                        folder.getDisplayName(), folder.getAccountId());
                FolderChange change = new FolderChange(reasons, folder.getAccountId(), folder);
                // Posted outside the lock, as type 1, carrying the changed field reasons.
                handler.post(new NotifyRunnable(change, 1));
            }

        }

        class LoadFinishedRunnable implements Runnable {
            Loader<Cursor> loader;
            Cursor cursor;

            LoadFinishedRunnable(Loader<Cursor> loader, Cursor c) {

                this.loader = loader;
                this.cursor = c;
            }

            @Override
            public void run() {
                // Runs on the handler after the debounce delay and moves the cursor processing to
                // a background task.
                new LoadFoldersIntoCacheTask().execute(loader, cursor);
            }
        }

        class LoadFoldersIntoCacheTask extends AsyncTask<Object, Void, Void> {

            @Override
            protected Void doInBackground(Object... args) {
                Logger.debug("FolderCache", "LoadFoldersIntoCacheTask doInBackground start");
                // Arguments arrive in the order loader, cursor, as passed in
                // LoadFinishedRunnable.run.
                Loader<Cursor> loader = (Loader<Cursor>) args[0];
                Cursor cursor = (Cursor) args[1];
                // Skips a cursor that was closed before the task ran.
                if (cursor == null || loader == null || cursor.isClosed()) {
                    return null;
                }
                try {
                    cursor.moveToFirst();
                    // The stored copy is null until the first successful load, so only that load
                    // populates the table through onInitialLoad. Later loads are compared against
                    // the previous copy.
                    if (AccountFolderLoader.this.cursor == null) {
                        onInitialLoad(loader.getId(), cursor);
                    } else {
                        compareCursors(AccountFolderLoader.this.cursor, cursor);
                    }

                    // The copy is stored only after processing succeeds, so the next result is
                    // compared with this one. On an exception, the old copy is kept and loadDelay
                    // rises to 100 for later debounces.
                    AccountFolderLoader.this.cursor = CursorWatcher.copyCursor(cursor);
                } catch (Exception e) {
                    loadDelay = 100;
                    Logger.error("FolderCache", "LoadFoldersIntoCacheTask %s", e.getMessage());
                }
                Logger.debug("FolderCache", "LoadFoldersIntoCacheTask doInBackground end");
                return null;
            }
        }

        class NotifyRunnable implements Runnable {
            private FolderChange change;

            private int type;

            /**
             * type selects the listener call: 0 add (from onRowAdded), 1 update, 2 remove, 3
             * folders loaded (from onInitialLoad).
             */
            NotifyRunnable(FolderChange change, int type) {
                this.change = change;
                this.type = type;
            }

            @Override
            public void run() {
                switch (type) {
                    case 0:
                        observers.notifyFolderAdd(change);
                        Logger.info("FolderCache", "notifyFolderAdd");
                        break;

                    case 1:
                        observers.notifyFolderUpdate(change);
                        Logger.info("FolderCache", "notifyFolderUpdate");
                        break;

                    case 2:
                        observers.notifyFolderRemove(change);
                        Logger.info("FolderCache", "notifyFolderRemove");
                        break;

                    case 3:
                        observers.notifyFoldersLoaded(change);
                        Logger.info("FolderCache", "notifyFoldersLoaded");
                        break;

                    default:
                        Logger.info("FolderCache", "NotifyRunnable invalid type");
                        break;
                }
            }
        }
    }
}
