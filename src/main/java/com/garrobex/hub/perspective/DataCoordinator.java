package com.garrobex.hub.perspective;

import android.os.Handler;
import android.os.Looper;

import com.garrobex.hub.folders.FolderCache;
import com.garrobex.hub.folders.FolderChange;
import com.google.gson.reflect.TypeToken;

import app.account.Account2;
import app.account.AccountCache;
import app.account.AccountCacheObserver;
import app.account.AccountChangeEvent;
import app.calendar.EventBucketCache;
import app.folders.query.FolderActionListener;
import app.hubitem.HubEventType;
import app.hubitem.PerspectiveFactory;
import app.log.Logger;
import app.query.Pair2;
import app.sentry.ChangeListener;
import app.settings.GsonPrefStore;
import app.settings2.EnabledSettingMonitor;
import cache.mimetype.CacheObserver;
import cache.mimetype.MimeTypeCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the perspectives in step with the data: a hub perspective over all accounts, the
 * priority hub, one perspective per account as accounts load, and the custom views saved under
 * "perspective_cache". Tells its observers of each change on the main thread.
 */
public class DataCoordinator implements AccountCacheObserver {
    private static final String TAG = "DataCoordinator";
    /** Key of the saved custom views in the default shared preferences (also read by widgets). */
    private static final String PERSPECTIVE_CACHE_KEY = "perspective_cache";

    private final PerspectiveCache perspectives;
    private final PerspectiveFactory factory;
    private final AccountCache accounts;
    private final FolderCache folders;
    private final MimeTypeCache mimeTypes;
    private final SelectionState selection;
    private final AllAccountsUnreadCounter unreadCounter;
    private final PriorityHubUnreadCounter priorityCounter;
    /** Two steps: accounts loaded and custom views loaded. */
    private final CountdownTrigger initialization;
    private final EventBucketCache events;
    private final EnabledSettingMonitor priorityEnabled;
    private final List<ChangeListener> observers = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AbstractPerspective hubPerspective;
    private final app.hubitem.FolderPerspective priorityPerspective;
    private GsonPrefStore prefStore;
    private List<PerspectiveMemento> pendingMementos;

    public DataCoordinator(PerspectiveCache perspectives, PerspectiveFactory factory,
            AccountCache accounts, FolderCache folders, MimeTypeCache mimeTypes,
            SelectionState selection, AllAccountsUnreadCounter unreadCounter,
            PriorityHubUnreadCounter priorityCounter, CountdownTrigger initialization,
            EventBucketCache events, EnabledSettingMonitor priorityEnabled) {
        this.perspectives = perspectives;
        this.factory = factory;
        this.accounts = accounts;
        this.folders = folders;
        this.mimeTypes = mimeTypes;
        this.selection = selection;
        this.unreadCounter = unreadCounter;
        this.priorityCounter = priorityCounter;
        this.initialization = initialization;
        this.events = events;
        this.priorityEnabled = priorityEnabled;
        hubPerspective = factory.createHubPerspective();
        perspectives.add(hubPerspective);
        priorityPerspective = (app.hubitem.FolderPerspective) factory.createPriorityPerspective();
        priorityPerspective.updateEnabled(priorityEnabled.isEnabled());
        perspectives.add(priorityPerspective);
    }

    /**
     * Listens to the accounts, the folders, the priority hub switch, the calendar events and the
     * mime types.
     */
    public void registerListeners() {
        accounts.addObserver(this);
        folders.addObserver(new FolderActionListener() {
            @Override
            public void onCreated(FolderChange change) {
                notifyObservers(HubEventType.FOLDER_ADD, change);
            }

            @Override
            public void onRenamed(FolderChange change) {
                notifyObservers(HubEventType.FOLDER_UPDATE, change);
            }

            @Override
            public void onMoved(FolderChange change) {
                notifyObservers(HubEventType.FOLDER_UPDATE, change);
            }

            @Override
            public void onDeleted(FolderChange change) {
                notifyObservers(HubEventType.FOLDER_REMOVE, change);
            }

            @Override
            public void onLoaded(FolderChange change) {
                notifyObservers(HubEventType.FOLDERS_LOADED, change);
            }
        });
        priorityEnabled.addListener(new EnabledSettingMonitor.EnabledListener() {
            @Override
            public void onEnabledChanged(boolean enabled) {
                if (priorityPerspective.updateEnabled(enabled)) {
                    notifyObservers(HubEventType.PERSPECTIVE_UPDATE, null);
                }
            }
        });
        events.addListener(new app.calendar.ChangeListener() {
            @Override
            public void onChanged() {
                notifyObservers(HubEventType.EVENTS_CHANGED, null);
            }
        });
        mimeTypes.addObserver(new CacheObserver() {
            @Override
            public void onItemAdded() {
            }

            @Override
            public void onCleared() {
            }

            @Override
            public void onLoaded() {
                notifyObservers(HubEventType.MIME_TYPES_LOADED, null);
            }
        });
    }

    public boolean isInitialized() {
        return initialization.isDone();
    }

    public void addObserver(ChangeListener listener) {
        if (listener != null && !observers.contains(listener)) {
            observers.add(listener);
        }
    }

    public void removeObserver(ChangeListener listener) {
        observers.remove(listener);
    }

    /**
     * Tells every observer of the change, on the main thread.
     */
    public void notifyObservers(final HubEventType type, final Pair2<?, ?> reason) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyObservers(type, reason);
                }
            });
            return;
        }
        for (ChangeListener listener : observers) {
            listener.onChange(type, reason);
        }
    }

    /**
     * Reads the saved custom views and adds a perspective for each. Accounts that have not
     * loaded yet join the views as they load.
     */
    public void loadPerspectives(GsonPrefStore store) {
        loadPerspectives(store, new ArrayList<AbstractPerspective>());
    }

    /** Each view read in the place of one in {@code kept} (saved in this order) keeps its id. */
    private void loadPerspectives(GsonPrefStore store, List<AbstractPerspective> kept) {
        prefStore = store;
        Collection<PerspectiveMemento> saved = store.getObject(PERSPECTIVE_CACHE_KEY,
                new TypeToken<ArrayList<PerspectiveMemento>>() {
                }.getType());
        if (saved != null) {
            int i = 0;
            for (PerspectiveMemento memento : saved) {
                AbstractPerspective restored = factory.restore(memento);
                perspectives.add(i < kept.size() ? withId(kept.get(i++), restored) : restored);
            }
        }
        perspectives.setDirty(true);
        notifyObservers(HubEventType.PERSPECTIVE_ADD, null);
        // PerspectiveManager loads the saved views on a worker thread; the counters' loaders
        // start on the main thread.
        onMainThread(new Runnable() {
            @Override
            public void run() {
                stepInitialization();
            }
        });
    }

    public void addCustomPerspective(PerspectiveMemento memento, GsonPrefStore store) {
        prefStore = store;
        AbstractPerspective perspective = factory.restore(memento);
        perspectives.add(perspective);
        saveCustomPerspectives();
        unreadCounter.refreshIfNotEmpty();
        notifyObservers(HubEventType.PERSPECTIVE_ADD, null);
    }

    public void updateCustomPerspective(long perspectiveId, PerspectiveMemento memento, GsonPrefStore store) {
        prefStore = store;
        AbstractPerspective old = perspectives.findPerspective(perspectiveId);
        if (old == null) {
            Logger.warn(TAG, "No perspective %d to update", perspectiveId);
            return;
        }
        if (old instanceof CustomPerspective) {
            perspectives.replace(withId(old, factory.restore(memento)));
            saveCustomPerspectives();
        }
        notifyObservers(HubEventType.PERSPECTIVE_UPDATE, null);
    }

    public void deleteCustomPerspective(long perspectiveId, GsonPrefStore store) {
        prefStore = store;
        AbstractPerspective old = perspectives.findPerspective(perspectiveId);
        if (old instanceof CustomPerspective && perspectives.remove(old)) {
            saveCustomPerspectives();
            if (selection.getSelectedPerspectiveId() == perspectiveId) {
                switchToDefaultPerspective();
            }
            notifyObservers(HubEventType.PERSPECTIVE_REMOVE, null);
        }
    }

    /**
     * A restored view keeps the id of the one it replaces, so the selection still finds it.
     */
    private AbstractPerspective withId(AbstractPerspective old, AbstractPerspective restored) {
        PerspectiveMemento memento = restored.getMemento();
        CustomPerspective custom = new CustomPerspective(old.getId(), restored.title,
                restored.packageName, restored.groupId, restored.iconResId, restored.dataSource,
                restored.folderSource, restored.filters, restored.searchTerm, memento.senders());
        custom.setCategoryFilters(memento.getCategoryFilters());
        return custom;
    }

    private void saveCustomPerspectives() {
        if (prefStore == null) {
            return;
        }
        ArrayList<PerspectiveMemento> saved = new ArrayList<>();
        for (AbstractPerspective perspective : perspectives.getAll()) {
            if (perspective instanceof CustomPerspective) {
                saved.add(perspective.getMemento());
            }
        }
        prefStore.putObject(PERSPECTIVE_CACHE_KEY, saved);
    }

    /**
     * Shows the hub perspective.
     */
    public void switchToDefaultPerspective() {
        selection.selectPerspective(hubPerspective.getId(), false);
        notifyObservers(HubEventType.PERSPECTIVE_SWITCH_DEFAULT, null);
    }

    /**
     * Shows the selected perspective again, or the hub perspective when it is gone.
     */
    public void reloadCurrentPerspective() {
        AbstractPerspective current = perspectives.findPerspective(selection.getSelectedPerspectiveId());
        if (current == null) {
            switchToDefaultPerspective();
        } else {
            notifyObservers(HubEventType.PERSPECTIVE_SWITCH, null);
        }
    }

    /**
     * The saved custom views changed: they are read again, each under the id it had.
     */
    public void refresh() {
        if (prefStore == null) {
            return;
        }
        List<AbstractPerspective> kept = new ArrayList<>();
        for (AbstractPerspective perspective : perspectives.getAll()) {
            if (perspective instanceof CustomPerspective) {
                perspectives.remove(perspective);
                kept.add(perspective);
            }
        }
        loadPerspectives(prefStore, kept);
    }

    private void stepInitialization() {
        if (initialization.countDown()) {
            unreadCounter.refreshIfNotEmpty();
            priorityCounter.refreshIfNotEmpty();
            if (selection.getSelectedPerspectiveId() == -1L) {
                switchToDefaultPerspective();
            }
            notifyObservers(HubEventType.INITIALIZATION_FINISH, null);
        }
    }

    /**
     * Runs an account event on the main thread, where the folder loaders it starts must run (the
     * account cache reports from its background task).
     */
    private void onMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    @Override
    public void onAccountsChanged() {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                stepInitialization();
                unreadCounter.refreshIfNotEmpty();
            }
        });
    }

    @Override
    public void onAccountAdded(final AccountChangeEvent event) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                Account2 account = event.getSecond();
                folders.watchAccount(account.getRecordId(), account.getProfile());
                for (AbstractPerspective perspective : perspectives.getAll()) {
                    perspective.dataSource.addAccount(account);
                }
                perspectives.add(factory.createForMessage(account));
                notifyObservers(HubEventType.PERSPECTIVE_ADD, event);
                notifyObservers(HubEventType.ACCOUNT_ADD, event);
            }
        });
    }

    @Override
    public void onAccountUpdated(final AccountChangeEvent event) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                Account2 account = event.getSecond();
                for (AbstractPerspective perspective : perspectives.getAll()) {
                    perspective.dataSource.updateAccount(account);
                }
                notifyObservers(HubEventType.ACCOUNT_UPDATE, event);
            }
        });
    }

    @Override
    public void onAccountRemoved(final AccountChangeEvent event) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                long accountId = event.getAccountId();
                folders.unwatchAccount(accountId);
                for (AbstractPerspective perspective : perspectives.getAll()) {
                    if (perspective instanceof AccountPerspective
                            && ((AccountPerspective) perspective).getAccountId() == accountId) {
                        perspectives.remove(perspective);
                        if (selection.getSelectedPerspectiveId() == perspective.getId()) {
                            switchToDefaultPerspective();
                        }
                    } else {
                        perspective.dataSource.removeAccount(accountId);
                    }
                }
                notifyObservers(HubEventType.PERSPECTIVE_REMOVE, event);
                notifyObservers(HubEventType.ACCOUNT_REMOVE, event);
            }
        });
    }
}
