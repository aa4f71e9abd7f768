/*
 * Holds process-wide static caches, counters and a DataCoordinator, built once by init and shared
 * by every instance, plus per-instance state for attachment lookups. The constructor runs init and
 * attaches the caller's LoaderManager. It then either loads perspectives from default shared
 * preferences on a new thread or only creates calendar placeholders. start and stop attach or
 * detach the shared LoaderManager and start or stop every loader, and repeat calls on one instance
 * do nothing. Attachment lookup runs in order: cacheCursorRows registers keys,
 * loadConversationMapping maps messages to conversations in conversation mode, loadAttachmentUris
 * fills the map, and clearCaches resets keys and map. The lookup interface methods delegate
 * directly to the shared caches.
 */
package com.garrobex.hub.perspective;

import android.app.Application;
import android.app.LoaderManager;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.LruCache;
import android.util.Pair;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.hub.folders.FolderCache;
import com.garrobex.hub.folders.PimFolder;
import com.garrobex.hub.settings.SettingsPreferences;
import com.garrobex.profile.ProfileManager;
import com.google.common.collect.ImmutableList;

import app.account.Account2;
import app.account.AccountCache;
import app.account.AccountCacheObserver;
import app.account.AccountRepository;
import app.calendar.CalendarEvent;
import app.calendar.EventBucketCache;
import app.calendar.EventsConsumer;
import app.filter.SpecialPerspectiveFilter;
import app.folders.query.FolderLookup;
import app.hubitem.HubEventType;
import app.hubitem.PerspectiveFactory;
import app.hubitem.PerspectiveLookup;
import app.log.Logger;
import app.query.NullableLoaderManager;
import app.sentry.ChangeListener;
import app.sentry.OwnerListener;
import app.sentry.SentryListener;
import app.sentry.SentryManager;
import app.settings.GsonPrefStore;
import app.settings.PerspectiveCacheListener;
import app.settings2.EnabledSettingMonitor;
import app.util.AbstractPredicate;
import app.util.Predicate;
import cache.mimetype.MimeTypeCache;
import data.query.ContentQueryBuilder;
import app.query.QueryClauses;
import provider.AttachmentContract2;
import provider.CalendarUris;
import provider.MessageUris;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * This class provides the access to the Perspective within the Hub-UI.
 */
public class PerspectiveManager implements
        PerspectiveLookup, AccountRepository, FolderLookup, EventsConsumer {
    /**
     * Columns read by loadConversationMapping to map each message row to its account and
     * conversation.
     */
    private static final String[] PROJECTION = new String[]{
            "_id",
            "account_id",
            "conversation_id",
    };
    /**
     * Static, so init builds the shared objects once per process no matter how many managers are
     * created.
     */
    private static boolean initialized;

    private static MutableContextWrapper appContext;
    private static PerspectiveCache perspectiveRegistry;
    private static PerspectiveCacheListener cacheListener;
    private static DataCoordinator dataCoordinator;
    private static FolderCache folderSource;
    private static AccountCache accountCache;
    private static EventBucketCache calendarSource;
    private static MimeTypeCache mimeTypeCache;
    private static SentryManager sentryManager;
    private static AllAccountsUnreadCounter unreadCounter;
    private static PriorityHubUnreadCounter priorityCounter;
    private static CountdownTrigger initialization;
    private static SelectionState selection;
    private static EnabledSettingMonitor priorityEnabled;
    private static SettingsPreferences settings;
    /**
     * One NullableLoaderManager is handed to every cache and counter; the constructor, start and
     * stop swap its delegate instead of rebuilding those objects.
     */
    private static NullableLoaderManager sharedLoaderManager;
    /**
     * Per instance, so start and stop calls that repeat are no-ops.
     */
    private boolean started = false;

    /**
     * Capacity is counted in bytes because sizeOf returns getByteCount: 4 * 1024 * 1024 =
     * 4,194,304 bytes. A 1000x1000 ARGB_8888 bitmap alone uses 4,000,000 of that.
     */
    private LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Keyed "accountId,entityId" with a comma; each value lists pairs of attachment URI and
     * profile serial number, and cacheConversation creates the list before loadAttachmentUris
     * appends to it.
     */
    private HashMap<String, ArrayList<Pair<String, Long>>> attachmentUris = new HashMap<>();
    /**
     * Maps "accountId,messageId" to "accountId,conversationId"; loadAttachmentUris uses it in
     * conversation mode to file each attachment under its conversation.
     */
    private HashMap<String, String> conversationByMessage = new HashMap<>();
    /**
     * Keys here have no separator, for example account 12 with conversation 345 gives "12345", so
     * they match the SQL expression account_id || conversation_id used in the IN clauses.
     */
    private ArrayList<String> accountConversationKeys = new ArrayList<>();
    private ArrayList<String> accountMessageKeys = new ArrayList<>();

    /**
     * Initializes the shared state and starts loading the perspectives.
     */
    public PerspectiveManager(final Context context, final LoaderManager loaderManager) {
        // init runs first so that every static field used below exists before the constructor
        // touches it.
        init(context.getApplicationContext());
        if (appContext.getBaseContext() == null) {
            appContext.setBaseContext(context.getApplicationContext());
            settings = new SettingsPreferences(context.getApplicationContext());
        }
        sharedLoaderManager.setDelegate(loaderManager);
        // With a clean registry the current perspective reloads at once, and saved perspectives
        // then load off the calling thread, followed by calendar placeholders. A dirty registry
        // only gets placeholders, on the calling thread.
        if (!perspectiveRegistry.isDirty()) {
            dataCoordinator.reloadCurrentPerspective();
            new Thread() {
                @Override
                public void run() {
                    GsonPrefStore prefStore =
                            new GsonPrefStore(PreferenceManager.getDefaultSharedPreferences(appContext));
                    dataCoordinator.loadPerspectives(prefStore);
                    calendarSource.createPlaceholders();
                }
            }.start();
        } else {
            calendarSource.createPlaceholders();
        }
        // The folder cache is static, so it points at whichever manager was constructed most
        // recently.
        folderSource.setPerspective(this);
    }

    /**
     * Restarts the account cache loader.
     */
    private void refreshMessages() {
        // Stopping before starting restarts the account loader even when it is already running.
        accountCache.stopLoader();
        accountCache.startLoader();
    }

    /**
     * Events are cleared before the loader restarts and placeholders are rebuilt afterwards, the
     * same order start uses.
     */
    private void refreshCalendars() {
        calendarSource.clearEvents();
        calendarSource.stopLoader();
        calendarSource.startLoader();
        calendarSource.createPlaceholders();
    }

    /**
     * Accesses the main DataCoordinator.
     *
     * @return  the main DataCoordinator
     */
    public static DataCoordinator getController() {
        return dataCoordinator;
    }

    /**
     * Returns null before init; FolderPerspective checks for that before reading the trash cache.
     */
    public static FolderCache getFolderManager() {
        return folderSource;
    }

    /**
     * Registers the current row for attachment lookup if it is a message or conversation that
     * may have attachments.
     *
     * @param cursor (Cursor)
     */
    private void cacheConversation(Cursor cursor) {
        // Only message or conversation rows with bit 0x10000 of state set are kept, and of those
        // only the mime type matching the current mode. For example, in conversation mode a
        // conversation row with account 3 and duid 77 puts an empty list under "3,77" and adds
        // "377" to accountConversationKeys, while a message row is skipped. A repeated row
        // replaces that list with a new empty one. A null or non-numeric duid or account_id makes
        // parseLong throw NumberFormatException.
        String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
        long flags = cursor.getLong(cursor.getColumnIndexOrThrow("state"));
        if ("vnd.android.cursor.item/vnd.bb.email-conversation".equals(mimeType)
                || "vnd.android.cursor.item/vnd.bb.email-message".equals(mimeType)) {
            if ((flags & 0x10000L) > 0) {
                boolean isConversationMode = settings.isConversationMode();
                long entityId = Long.parseLong(
                        cursor.getString(cursor.getColumnIndex("duid")));
                if (mimeType.equals(!isConversationMode
                        ? "vnd.android.cursor.item/vnd.bb.email-message"
                        : "vnd.android.cursor.item/vnd.bb.email-conversation")) {
                    long accountId = Long.parseLong(
                            cursor.getString(cursor.getColumnIndex("account_id")));
                    attachmentUris.put(accountId + "," + entityId, new ArrayList<Pair<String, Long>>());
                    if (isConversationMode) {
                        accountConversationKeys.add("" + accountId + entityId);
                    } else {
                        accountMessageKeys.add("" + accountId + entityId);
                    }
                }
            }
        }
    }

    /**
     * Get the selection state
     *
     * @return the selection state
     */
    public static SelectionState getSelection() {
        return selection;
    }

    /**
     * Initializes the shared state once.
     *
     * @param context (Context)
     */
    public static void init(Context context) {
        // Later calls return at once, so the context passed to them is ignored.
        if (!initialized) {
            if (!(context instanceof Application)) {
                // Keeps an application context, so the shared objects do not hold on to an
                // activity.
                context = context.getApplicationContext();
            }
            appContext = new MutableContextWrapper(context);
            // Starts with no delegate; the constructor and start supply a LoaderManager, and stop
            // clears it.
            sharedLoaderManager = new NullableLoaderManager(null);
            selection = new SelectionState();
            settings = new SettingsPreferences(context);
            mimeTypeCache = new MimeTypeCache(appContext, sharedLoaderManager);
            folderSource = new FolderCache(appContext, sharedLoaderManager);
            // Built after folderSource and mimeTypeCache because it takes both. The unread counters
            // and the DataCoordinator take it in turn, so they come later.
            accountCache = new AccountCache(appContext, sharedLoaderManager, folderSource, mimeTypeCache);
            perspectiveRegistry = new PerspectiveCache();
            cacheListener = new PerspectiveCacheListener(appContext);
            unreadCounter = new AllAccountsUnreadCounter(
                    appContext, sharedLoaderManager, settings, accountCache, selection, perspectiveRegistry);
            priorityCounter = new PriorityHubUnreadCounter(
                    appContext, sharedLoaderManager, settings, accountCache, selection, perspectiveRegistry);
            calendarSource = new EventBucketCache(appContext, sharedLoaderManager,
                    CalendarUris.withCalendarAuthority(CalendarContract.Instances.CONTENT_URI));
            initialization = new CountdownTrigger(2);
            PerspectiveFactory perspectiveFactory =
                    new PerspectiveFactory(appContext, settings, accountCache);
            priorityEnabled = new EnabledSettingMonitor(context);
            // The coordinator takes most of the shared objects, so it is built after all of them,
            // and its listeners are registered only once it exists.
            dataCoordinator = new DataCoordinator(perspectiveRegistry,
                    perspectiveFactory, accountCache, folderSource, mimeTypeCache, selection, unreadCounter, priorityCounter,
                    initialization, calendarSource, priorityEnabled);
            dataCoordinator.registerListeners();
            sentryManager = new SentryManager();
            // Set last, so a call that throws partway through leaves init free to run again.
            initialized = true;
        }
    }

    public boolean hasPending() {
        return dataCoordinator.isInitialized();
    }

    /**
     * Updates items in the cache.
     */
    public void refreshAll() {
        refreshMessages();
        refreshCalendars();
    }

    /**
     * Only the first priority perspective (app.hubitem.FolderPerspective) in the filtered set is considered. It is saved only when
     * its title differs from key.
     */
    public void restorePerspective(String key) {
        // key must be non-null because key.equals is called on it. The memento goes through
        // savePerspective into default shared preferences.
        Collection<Perspective> all =
                getPerspectives(new SpecialPerspectiveFilter());
        for (Perspective perspective : all) {
            if (!(perspective instanceof app.hubitem.FolderPerspective)) {
                continue;
            }
            app.hubitem.FolderPerspective realPerspective = (app.hubitem.FolderPerspective) perspective;
            if (!key.equals(realPerspective.title)) {
                PerspectiveMemento newMemento = realPerspective.toMemento(key);
                savePerspective(perspective.getId(), newMemento);
            }
            break;
        }
    }

    /**
     * Adds an observer to the account cache.
     *
     * @param listener (AccountCacheObserver)
     */
    public void addMessageListener(AccountCacheObserver listener) {
        accountCache.addObserver(listener);
    }

    /**
     * The new listener is added before any previous sentry for this filter id is taken out of the
     * coordinator.
     */
    public void setFilterItem(int filterId, OwnerListener listener) {
        dataCoordinator.addObserver(listener);
        SentryListener oldSentry = sentryManager.take(filterId);
        if (oldSentry != null) {
            dataCoordinator.removeObserver(oldSentry);
        }
    }

    public void forgetPerspective(long id) {
        // Each call wraps default shared preferences in a new GsonPrefStore; savePerspective and
        // saveMemento do the same.
        GsonPrefStore prefStore = new GsonPrefStore(PreferenceManager.getDefaultSharedPreferences(appContext));
        dataCoordinator.deleteCustomPerspective(id, prefStore);
    }

    /**
     * The shared selection is changed before observers hear FILTER_CHANGED, with a null payload.
     */
    public void changeFilter(SelectionState.FilterType filter) {
        getSelection().setFilter(filter);
        dataCoordinator.notifyObservers(HubEventType.FILTER_CHANGED, null);
    }

    public void start(LoaderManager manager) {
        if (!started) {
            started = true;
            // The delegate is set before any loader starts, so each loader sees a LoaderManager.
            sharedLoaderManager.setDelegate(manager);
            mimeTypeCache.startLoader();
            accountCache.startLoader();
            folderSource.startWatching();
            // Both unread counters are refreshed through refreshIfNotEmpty instead of being
            // started like the other loaders.
            unreadCounter.refreshIfNotEmpty();
            priorityCounter.refreshIfNotEmpty();
            calendarSource.clearEvents();
            calendarSource.startLoader();
            calendarSource.createPlaceholders();
            calendarSource.registerListeners();
        }
    }

    /**
     * Reverses start and does nothing if not started. The delegate is cleared last, after every
     * loader has stopped.
     */
    public void stop() {
        // Calendar refresh is cancelled and its listeners unregistered, undoing the
        // registerListeners call made in start.
        if (started) {
            started = false;
            mimeTypeCache.stopLoader();
            accountCache.stopLoader();
            folderSource.stopWatching();
            unreadCounter.stopLoader();
            priorityCounter.stopLoader();
            calendarSource.stopLoader();
            calendarSource.cancelRefresh();
            calendarSource.unregisterListeners();
            sharedLoaderManager.setDelegate(null);
        }
    }

    public void resumeWork() {
        dataCoordinator.switchToDefaultPerspective();
    }

    /**
     * Removes an observer from the account cache.
     *
     * @param listener (AccountCacheObserver)
     */
    public void removeMessageListener(AccountCacheObserver listener) {
        accountCache.removeObserver(listener);
    }

    /**
     * The reverse of setFilterItem: the listener leaves the coordinator, and any sentry that
     * sentryManager returns for this type is added back.
     */
    public void removeFilterItem(int sentryType, OwnerListener listener) {
        dataCoordinator.removeObserver(listener);
        Pair<SentryListener, OwnerListener> pair =
                sentryManager.post(sentryType, listener);
        if ((pair != null) && (pair.first != null)) {
            dataCoordinator.addObserver(pair.first);
        }
    }

    public void savePerspective(long perspectiveId, PerspectiveMemento memento) {
        GsonPrefStore prefStore = new GsonPrefStore(PreferenceManager.getDefaultSharedPreferences(appContext));
        dataCoordinator.updateCustomPerspective(perspectiveId, memento, prefStore);
    }

    /**
     * These overrides pass each call unchanged to the shared account, folder, perspective or
     * calendar cache.
     */
    @Override
    public ImmutableList<Long> getIds() {
        return accountCache.getIds();
    }

    @Override
    public Collection<PimFolder> getFolders(long accountId,
            Predicate<PimFolder> predicate) {
        return folderSource.getFolders(accountId, predicate);
    }

    @Override
    public Perspective findPerspective(long perspectiveId) {
        return perspectiveRegistry.findPerspective(perspectiveId);
    }

    @Override
    public Collection<Account2> getMatching(Predicate<Account2> predicate) {
        return accountCache.getMatching(predicate);
    }

    @Override
    public void fillEvents(ArrayList<CalendarEvent> events) {
        calendarSource.fillEvents(events);
    }

    @Override
    public PimFolder getFolder(long accountId, long itemId) {
        return folderSource.getFolder(accountId, itemId);
    }

    @Override
    public Account2 getAccount(long accountId) {
        return accountCache.getAccount(accountId);
    }

    @Override
    public boolean isEmpty() {
        return accountCache.isEmpty();
    }

    public void saveMemento(PerspectiveMemento newMemento) {
        GsonPrefStore prefStore = new GsonPrefStore(PreferenceManager.getDefaultSharedPreferences(appContext));
        dataCoordinator.addCustomPerspective(newMemento, prefStore);
    }

    /**
     * True when the registry holds no visible perspective, including when it holds none at all.
     */
    public boolean hasNoPerspectives() {
        Predicate<AbstractPerspective> predicate = new AbstractPredicate<AbstractPerspective>() {
            @Override
            public boolean test(AbstractPerspective element) {
                return element.isVisible();
            }
        };
        Collection<Perspective> filtered = getPerspectives(predicate);
        return filtered.size() == 0;
    }

    /**
     * Has visible perspective for specified item.
     *
     * @param id The item identifier.
     * @return if there is a visible perspective using this item.
     */
    public boolean hasPerspectiveFor(final long id) {
        Predicate<AbstractPerspective> predicate = new AbstractPredicate<AbstractPerspective>() {
            @Override
            public boolean test(AbstractPerspective element) {
                return element.hasItem(id) && element.isVisible();
            }
        };
        Collection<Perspective> filtered = getPerspectives(predicate);
        return filtered.size() > 0;
    }

    /**
     * Both observers of the cleared pair leave the coordinator; a type with no pair does nothing.
     */
    public void removeFilter(int sentryType) {
        /* delete listener for list item. */
        Pair<SentryListener, OwnerListener> pair =
                sentryManager.clearPair(sentryType);
        if (pair != null) {
            dataCoordinator.removeObserver(pair.first);
            dataCoordinator.removeObserver(pair.second);
        }
    }

    public Collection<Perspective> getPerspectives(Predicate<AbstractPerspective> predicate) {
        return perspectiveRegistry.filter(predicate);
    }

    /**
     * Clears the previous mapping and then queries messages whose account and conversation key was
     * registered by cacheConversation and whose attachment_count is not 0. Each row also adds its
     * message key to accountMessageKeys, so loadAttachmentUris finds the messages of each
     * conversation. For example, account 3, message 9 and conversation 77 give "3,9" to "3,77" and
     * the key "39". Any exception is logged and ends the loop, and rows already mapped stay.
     */
    public void loadConversationMapping() {
        conversationByMessage.clear();
        Uri uri = MessageUris.withMessageAuthority(AttachmentContract2.Message.CONTENT_URI);
        ContentQueryBuilder builder = new ContentQueryBuilder();
        builder.setProjection(PROJECTION)
                .setUri(uri)
                .where(QueryClauses.in("account_id || conversation_id",
                        accountConversationKeys.toArray()))
                .where(QueryClauses.notEqualTo("attachment_count", 0))
                .orderByAscCollated("conversation_id");
        ContentQuery query = builder.build();
        try (Cursor cursor = appContext.getContentResolver()
                .query(query.getUri(),
                        query.getProjection(),
                        query.getSelection(),
                        query.getSelectionArgs(),
                        query.getSortOrder())) {
            while (cursor != null && cursor.moveToNext()) {
                long messageId = Long.parseLong(
                        cursor.getString(cursor.getColumnIndex("_id")));
                long conversationId = Long.parseLong(
                        cursor.getString(cursor.getColumnIndex("conversation_id")));
                long accountId = Long.parseLong(
                        cursor.getString(cursor.getColumnIndex("account_id")));
                conversationByMessage.put(accountId + "," + messageId, accountId + "," + conversationId);
                accountMessageKeys.add("" + accountId + messageId);
            }
        } catch (Exception e) {
            Logger.error("HubDataSource", e, "Unable to get message conversation mapping");
        }
    }

    /**
     * Selects image attachments of the registered messages with state 3, flag bit 2048 clear and
     * size over 20000, ordered by message_id. fileNames exists only in conversation mode.
     */
    public void loadAttachmentUris() {
        HashMap<String, ArrayList<String>> fileNames = null;
        boolean isConversationMode = settings.isConversationMode();
        if (isConversationMode) {
            fileNames = new HashMap<>();
        }
        Uri uri = MessageUris.withMessageAuthority(AttachmentContract2.Attachment.CONTENT_URI);
        ContentQueryBuilder builder = new ContentQueryBuilder();
        builder.setProjection(AttachmentContract2.Attachment.DEFAULT_PROJECTION)
                .setUri(uri)
                .where(QueryClauses.in("account_id || message_id", accountMessageKeys.toArray()))
                .where(QueryClauses.startsWith("mime_type", "image"))
                .where(QueryClauses.equal("state", 3))
                .where(QueryClauses.withoutBits("flags", 2048L))
                .where(QueryClauses.greaterThan("size", 20000))
                .orderByAscCollated("message_id");
        ContentQuery query = builder.build();
        try (Cursor cursor = appContext.getContentResolver()
                .query(query.getUri(),
                        query.getProjection(),
                        query.getSelection(),
                        query.getSelectionArgs(),
                        query.getSortOrder())) {
            while (cursor != null && cursor.moveToNext()) {
                long messageId = Long.parseLong(
                        cursor.getString(cursor.getColumnIndex("message_id")));
                long accountId = Long.parseLong(
                        cursor.getString(cursor.getColumnIndex("account_id")));
                String key;
                if (isConversationMode) {
                    // In conversation mode each attachment is filed under its conversation's key
                    // from conversationByMessage, and in message mode under its own message key.
                    key = conversationByMessage.get(accountId + "," + messageId);
                } else {
                    key = accountId + "," + messageId;
                }
                // A key that cacheConversation never registered makes attachmentUris.get return
                // null. The NullPointerException that follows is logged by the catch below and
                // stops the remaining rows.
                String uriString = cursor.getString(cursor.getColumnIndex("uri"));
                long profileId = ProfileManager.getProfileFromCursor(appContext, cursor).serialNumber;
                if (isConversationMode) {
                    // In conversation mode an attachment name is added only once per conversation.
                    String criteria = cursor.getString(cursor.getColumnIndex("name"));
                    // Two messages in conversation "3,77" that each carry "photo.jpg" add only the
                    // first URI; message mode has no such check.
                    ArrayList<String> fileNameForCheck = fileNames.get(key);
                    if (fileNameForCheck != null) {
                        if (fileNameForCheck.contains(criteria)) {
                            continue;
                        } else {
                            fileNameForCheck.add(criteria);
                            attachmentUris.get(key).add(new Pair<String, Long>(uriString, profileId));
                        }
                    } else {
                        ArrayList<String> filesForKey = new ArrayList<>();
                        filesForKey.add(criteria);
                        fileNames.put(key, filesForKey);
                        attachmentUris.get(key).add(new Pair<String, Long>(uriString, profileId));
                    }
                } else {
                    attachmentUris.get(key).add(new Pair<String, Long>(uriString, profileId));
                }
            }
        } catch (Exception e) {
            Logger.error("HubDataSource", e, "Unable to get listItemId attachmentUris mapping");
        }
    }

    /**
     * Returns the live map rather than a copy, so a later clearCaches also empties what callers
     * hold.
     */
    public HashMap<String, ArrayList<Pair<String, Long>>> getAttachmentMap() {
        return attachmentUris;
    }

    public LruCache<String, Bitmap> getBitmapCache() {
        return bitmapCache;
    }

    /**
     * Registers every row of the cursor for attachment lookup.
     *
     * @param cursor (Cursor)
     */
    public void cacheCursorRows(Cursor cursor) {
        // Each row is visited once from the first. The cursor is then put back on its first row,
        // and an empty cursor registers nothing.
        if (cursor.moveToFirst()) {
            cacheConversation(cursor);
            while (cursor.moveToNext()) {
                cacheConversation(cursor);
            }
        }
        cursor.moveToFirst();
        // In message mode cacheConversation has already filled accountMessageKeys, so the
        // conversation mapping only runs in conversation mode.
        if (settings.isConversationMode()) {
            loadConversationMapping();
        }
    }

    /**
     * Registered keys from earlier cursors build up until this runs. conversationByMessage and
     * bitmapCache are left alone, and loadConversationMapping clears the former itself.
     */
    public void clearCaches() {
        attachmentUris.clear();
        accountMessageKeys.clear();
        accountConversationKeys.clear();
    }
}
