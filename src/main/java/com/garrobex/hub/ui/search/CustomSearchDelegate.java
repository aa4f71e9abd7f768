package com.garrobex.hub.ui.search;

import android.app.LoaderManager;
import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.widget.SpinnerAdapter;

import com.garrobex.alert.AlertMessage;
import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.hub.R;
import com.garrobex.hub.perspective.FolderPerspective;
import com.garrobex.hub.perspective.Perspective;
import com.garrobex.hub.perspective.PerspectiveManager;
import com.garrobex.hub.perspective.PerspectiveMemento;
import com.garrobex.hub.perspective.PerspectiveView;
import com.garrobex.hub.perspective.SearchTerm;
import com.garrobex.hub.perspective.SelectionState;
import com.garrobex.hub.settings.CategoryEditorPresenter;
import com.garrobex.hub.settings.SettingsPreferences;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.account.Account2;
import app.account.AccountLoader;
import app.query.StateOrFilter;
import app.hubitem.ConversationFilter;
import app.hubitem.FlagSet;
import app.hubitem.LongIdList;
import app.hubitem.SelectionFilter;
import app.log.Logger;
import app.query.QueryClauses;
import search.SearchListener;
import app.search.SearchQueryBuilder;
import app.search.SearchableInfo;
import app.util.AbstractPredicate;

/**
 * Primary entity that manages search criteria.  This delegate is responsible for
 * restoring its state from a saved bundle.  Contains
 * three spinners, {@link AccountSpinnerAdapter}, {@link AttributeSpinnerAdapter},
 * and {@link SearchTermAdapter}.
 */
public class CustomSearchDelegate implements SearchListener, Perspective.PerspectiveListener,
        AccountLoader.AccountListener, SearchLoaderCallbacks.SearchResultListener {
    private static final String TAG = "CustomSearchDelegate";
    private static final String SEARCH_MEMENTO = "search_memento";
    private static final String USING_ALTERNATE_SEARCH = "search_Active";
    private static final String CONTENT_QUERY = "search_query";
    /**
     * Fixed value returned by `getSearchId`.
     */
    private static final long SEARCH_ID = 700L;
    /**
     * One observer is shared by all three adapters. It is registered in `activate` and removed in
     * `deactivate`.
     */
    private final DataSetObserver observer = new ChangeObserver();
    private boolean active = false;
    private boolean accountsLoaded = false;
    private Context context;
    private PerspectiveView perspective;
    private SelectionState selectionState;
    private LoaderManager loaderManager;
    private ContentQuery contentQuery;
    private SearchableInfo searchable;
    private AccountIdsListener accountIdsListener;
    private LongIdList accountFilter;
    private ConversationFilter mimeTypeFilter;
    private FlagSet stateFilter;
    private SearchTerm searchTerm;
    private SelectionFilter categoryFilter;
    private AccountSpinnerAdapter accountAdapter;
    private AttributeSpinnerAdapter attributeAdapter;
    private SearchTermAdapter searchTermAdapter;
    private AccountLoader accountsLoader;
    private SearchLoaderCallbacks searchableLoader;
    private String searchText;
    private PerspectiveMemento savedMemento;
    private CloseListener closeListener;

    /**
     * Creates the delegate and its spinner adapters and loaders.
     * @param context
     * @param loaderManager
     * @param perspective
     * @param selectionState
     */
    public CustomSearchDelegate(Context context, LoaderManager loaderManager, PerspectiveView perspective, SelectionState selectionState) {
        this.context = context;
        this.loaderManager = loaderManager;
        this.perspective = perspective;
        this.selectionState = selectionState;

        mimeTypeFilter = new ConversationFilter("mime_type");
        stateFilter = new FlagSet("state");
        this.searchTerm = new SearchTerm();
        this.categoryFilter = new SelectionFilter();

        accountAdapter = new AccountSpinnerAdapter(context);
        attributeAdapter = new AttributeSpinnerAdapter(context, stateFilter);
        searchTermAdapter = new SearchTermAdapter(context, searchTerm);

        accountsLoader = new SearchablesQueryLoader(context);
        accountsLoader.addListener(this);
        searchableLoader = new SearchLoaderCallbacks(context);
        searchableLoader.addListener(this);
    }

    private void refreshOrClose(boolean isEmpty) {
        // Callers pass true only when both accounts and searchables have loaded, so this acts only
        // once both are ready. A pending close listener fires once and is then dropped, so later
        // loads refresh the text instead.
        if (isEmpty) {
            if (closeListener == null) {
                setSearchText(getSearchText());
            } else {
                closeListener.close();
                closeListener = null;
            }
        }
    }

    private void restoreMemento(PerspectiveMemento memento) {
        // `accountFilter` must already exist, so this is called only from `activate`. Flag
        // mapping: unread sets 1, flagged sets 2, attachments sets 3 (via `setChecked`), important
        // sets 4 (via `setEnabled`). `setTitle` does nothing.
        setTitle(memento.name());
        setAccountIds(memento.accountIds());
        setUnreadOnly(memento.isUnRead());
        setFlagged(memento.isFlagged());
        setChecked(memento.isAttachments());
        setEnabled(memento.isImportant());
        setSearchTerm(memento.searchTerm());
    }

    private String buildSearchSummary() {
        StringBuilder summary = new StringBuilder();
        List<String> checkedAccounts = accountAdapter.getCheckedNames();
        Resources resources = context.getResources();
        int size = checkedAccounts.size();
        // The account line is always present, even for zero accounts. The attribute line is added
        // only when at least one attribute is checked.
        summary.append(resources.getQuantityString(R.plurals.filter_plural_account, size, size));

        List<String> checkedAttributes = attributeAdapter.getCheckedNames();
        if (!checkedAttributes.isEmpty()) {
            summary.append("\n");
            summary.append(context.getString(R.string.filter_attributes));
            summary.append(' ');
            for (String name : checkedAttributes) {
                summary.append(name).append(", ");
            }
            // Drops the trailing ", ". For example, checked names A and B give "A, B".
            summary.setLength(summary.length() - 2);
        }
        return summary.toString();
    }

    private void buildQuery(SettingsPreferences preferences) {
        // Requires `searchable` and `accountFilter` to be set. The scope depends on the case: a
        // selected thread restricts to that folder id, folder-only display mode uses
        // `StateOrFilter`, and otherwise a state flag plus one group clause per group of the
        // filtered accounts is used.
        SearchQueryBuilder searchQueryBuilder = new SearchQueryBuilder(searchable);
        searchQueryBuilder.where(QueryClauses.equalTo("type", Integer.valueOf(22)));

        if (selectionState.hasSelectedThread()) {
            long folderId = selectionState.getSelectedThreadId();
            searchQueryBuilder.where(QueryClauses.equalToLong("folder_id", folderId));
            searchQueryBuilder.appendQueryParameter("source_folder_id", String.valueOf(folderId));
        } else if (preferences != null && preferences.getFiledDisplayMode() == SettingsPreferences.FiledDisplayMode.FOLDER_ONLY) {
            StateOrFilter stateOrFilter = new StateOrFilter();
            stateOrFilter.apply(searchQueryBuilder, null, null);
        } else {
            searchQueryBuilder.where(QueryClauses.equalToFlags("state", 16777216L));
            if (PerspectiveManager.getFolderManager() != null) {
                for (Long groupId : PerspectiveManager.getFolderManager().getTrashFolderCache()
                        .getTrashGroupIds(accountFilter.getIds())) {
                    searchQueryBuilder.where(QueryClauses.equalTo("group_id", groupId));
                }
            }
        }

        mimeTypeFilter.applyFilters(searchQueryBuilder);
        accountFilter.applyTo(searchQueryBuilder);
        stateFilter.addQueryFilter(searchQueryBuilder);
        // Copies the current text into the term before it adds its clause, so the latest text is
        // what gets queried.
        searchTerm.setSearchValue(getSearchText());
        searchTerm.buildQuery(searchQueryBuilder);
        if (preferences != null) {
            categoryFilter.addStateFilters(searchQueryBuilder, preferences, selectionState);
        }
        String accountIds = accountFilter.toString();
        // The remote account-id parameter is added only when the filter's string form is
        // non-empty.
        if (!accountIds.isEmpty()) {
            searchQueryBuilder.appendQueryParameter("remote_search_account_ids", accountFilter.toString());
        }
        // Sends "true" only when the current perspective is a `PriorityPerspective`.
        Boolean showPriorityItemsOnly = perspective.getPerspective() instanceof app.hubitem.FolderPerspective ?
                                        Boolean.TRUE : Boolean.FALSE;
        searchQueryBuilder.appendQueryParameter("filter_priority_only", showPriorityItemsOnly.toString());
        searchQueryBuilder.orderByAscCollated("timestamp");

        contentQuery = searchQueryBuilder.buildRequest().getQuery();
    }

    private LongIdList createAccountFilter(PerspectiveView currentPerspective) {
        // The `HashSet` drops duplicate ids. Folder perspectives that are not priority
        // perspectives get a plain id list. All others also get a predicate that limits the listed
        // accounts to these ids.
        final HashSet<Long> accountIds = new HashSet<>();
        Perspective perspective = currentPerspective.getPerspective();
        accountIds.addAll(perspective.getAllAccountIds());
        if (perspective instanceof FolderPerspective
                && !(perspective instanceof app.hubitem.FolderPerspective)) {
            return new LongIdList("account_id", accountIds);
        } else {
            AbstractPredicate<Account2> filter = new AbstractPredicate<Account2>() {
                @Override
                public boolean test(Account2 object) {
                    return accountIds.contains(object.getRecordId());
                }
            };
            return new LongIdList("account_id", accountIds, filter);
        }
    }

    /**
     * Get the adapter that populates the attribute spinner menu.
     * @return The attribute spinner menu adapter.
     */
    public SpinnerAdapter getAttributeAdapter() {
        return attributeAdapter;
    }

    /**
     * The content query assembled for this delegate with the specified preferences.
     * @param preferences
     * @return The content query.
     */
    public ContentQuery getContentQuery(SettingsPreferences preferences) {
        // The query is rebuilt only once searchables have loaded. Until then this returns the last
        // query, which may have been restored from a bundle or may be null.
        if (searchable != null) {
            buildQuery(preferences);
        }
        return contentQuery;
    }

    /**
     * The text string used for the search.
     * @return The search text.
     */
    public String getSearchText() {
        return searchText;
    }

    /**
     * Stores the trimmed search text and, once everything is loaded, updates the
     * perspective title and the search summary alert.
     * @param searchText The search text.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
        // A null value is kept as null. Otherwise the text is trimmed.
        if (searchText != null) {
            this.searchText = searchText.trim();
        }
        // The title and summary alert update only while active and after both accounts and
        // searchables have loaded.
        if (active && accountsLoaded && searchable != null) {
            perspective.setTitle(this.searchText);
            AlertMessage.Builder searchInfoLabel = new AlertMessage.Builder(context);
            searchInfoLabel.setMode(AlertMessage.AlertMode.DEFAULT_CENTERED)
                    .setIconResourceId(R.drawable.action_ic_filter_24dp)
                    .setMessage(buildSearchSummary())
                    .setSource(AlertMessage.AlertSource.SEARCH);
            perspective.showAlert(searchInfoLabel.build());
        }
    }

    /**
     * Get the adapter to populate the spinner menu containing the search terms.
     * @return The search term adapter.
     */
    public SpinnerAdapter getSearchTermAdapter() {
        return searchTermAdapter;
    }

    /**
     * Tells if the alternate search experience is active.
     * @return True if active, false otherwise.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Restores the state saved by {@link #saveState(Bundle)}.
     * @param bundle
     */
    public void restoreState(Bundle bundle) {
        // The memento is read before `activate` so that `activate` restores from it. A missing
        // active flag falls back to the current value.
        savedMemento = bundle.getParcelable(SEARCH_MEMENTO);
        boolean active = bundle.getBoolean(USING_ALTERNATE_SEARCH, this.active);
        contentQuery = bundle.getParcelable(CONTENT_QUERY);

        // `activate` does nothing when already active, so this has no effect in that case.
        if (active) {
            activate(null);
        }
    }

    /**
     * Save the state of the delegate.
     * @param bundle
     */
    public void saveState(Bundle bundle) {
        // `accountFilter` is assigned only in `activate`, so this expects `activate` to have run
        // at least once. The memento is saved with an empty name.
        bundle.putParcelable(SEARCH_MEMENTO, new PerspectiveMemento("", accountFilter.getIds(), stateFilter.getFlags(), searchTerm, null));
        bundle.putBoolean(USING_ALTERNATE_SEARCH, active);
        bundle.putParcelable(CONTENT_QUERY, contentQuery);
    }

    /**
     * Sets the listener that is told the account IDs when the search is activated.
     * @param accountIdsListener
     */
    public void setAccountIdsListener(AccountIdsListener accountIdsListener) {
        this.accountIdsListener = accountIdsListener;
    }

    @Override
    public void setUnreadOnly(boolean unreadOnly) {
        // Flag 1 is the same id as the first attribute item.
        if (unreadOnly) {
            stateFilter.set(1);
        } else {
            stateFilter.unset(1);
        }
    }

    @Override
    public void onAccountsLoaded(List<Account2> accounts) {
        // While the perspective is empty, the accounts are dropped and `accountsLoaded` stays
        // false, so no refresh follows from this load.
        if (perspective.isEmpty()) {
            Logger.debug(TAG, "Ignoring accounts loaded while action mode is active");
        } else {
            Logger.info(TAG, "Accounts loaded ");
            accountsLoaded = true;
            accountAdapter.addAccounts(accounts);
            refreshOrClose(searchable != null);
        }
    }

    /**
     * Activate the alternate search experience.  This tells the delegate that it should
     * allow the views to set attributes and start loading accounts and searchables.
     * @param closeListener The listener that will be called when we are closed.
     * @return True if we activated, false if we did not.
     */
    public boolean activate(CloseListener closeListener) {
        Logger.info(TAG, "activate called ");
        // The close listener is replaced even when already active.
        this.closeListener = closeListener;
        if (!active) {
            active = true;
            // The filter is created before the memento is restored, because `setAccountIds` writes
            // into it. The adapter receives the filter before any accounts load.
            accountFilter = createAccountFilter(perspective);
            if (accountIdsListener != null) {
                accountIdsListener.onAccountIdsChanged(accountFilter.getIds());
            }
            accountAdapter.setAccountFilter(accountFilter);
            if (savedMemento == null) {
                perspective.setListener(this);
            } else {
                restoreMemento(savedMemento);
            }
            // Runs after the memento has set the flags, so the attribute checks reflect the
            // restored state.
            attributeAdapter.attachFilter();
            // Both loaded markers are reset before the loaders start, so the refresh waits for
            // fresh results. Loader ids 4 and 5 must match those destroyed in `deactivate`.
            accountsLoaded = false;
            searchable = null;
            loaderManager.initLoader(4, Bundle.EMPTY, accountsLoader);
            loaderManager.initLoader(5, Bundle.EMPTY, searchableLoader);
            accountAdapter.registerDataSetObserver(observer);
            attributeAdapter.registerDataSetObserver(observer);
            searchTermAdapter.registerDataSetObserver(observer);
            return true;
        }
        return false;
    }

    @Override
    public void onSearchablesLoaded(SearchableInfo searchable) {
        Logger.info(TAG, "Searchable loaded ");
        // Stored before the refresh so that `setSearchText` sees a non-null searchable.
        this.searchable = searchable;
        searchTermAdapter.populateFromSearchables(searchable);
        refreshOrClose(accountsLoaded);
    }

    @Override
    public void setSearchTerm(SearchTerm searchTerm) {
        // Copies into the existing instance, because `searchTermAdapter` holds that same object.
        this.searchTerm.copyFrom(searchTerm);
    }

    @Override
    public void setFlagged(boolean flagged) {
        if (flagged) {
            stateFilter.set(2);
        } else {
            stateFilter.unset(2);
        }
    }

    @Override
    public void setTitle(String title) {}

    /**
     * Deactivate the alternate search experience.  This stops the loaders and resets
     * the filters, adapters and query.
     * @return True if we deactivated, false if we were already deactivated.
     */
    public boolean deactivate() {
        if (active) {
            // Filters are cleared in place, so adapters that share them see empty state. Clearing
            // `savedMemento` makes the next `activate` register as the perspective listener
            // instead of restoring.
            Logger.info(TAG, "Deactivate is called. Resetting the contentQuery and filter");
            active = false;
            accountAdapter.unregisterDataSetObserver(observer);
            attributeAdapter.unregisterDataSetObserver(observer);
            searchTermAdapter.unregisterDataSetObserver(observer);
            loaderManager.destroyLoader(4);
            loaderManager.destroyLoader(5);
            stateFilter.clear();
            accountFilter.clear();
            searchTerm.reset();
            accountAdapter.clearItems();
            attributeAdapter.clearItems();
            searchTermAdapter.clearItems();
            searchText = null;
            contentQuery = null;
            savedMemento = null;
            return true;
        }
        return false;
    }

    @Override
    public void setLabels(List<String> labels) {}

    @Override
    public void setChecked(boolean checked) {
        if (checked) {
            stateFilter.set(3);
        } else {
            stateFilter.unset(3);
        }
    }

    /**
     * Gets the adapter used for accounts menu in the spinner search menu.
     * @return The spinner adapter for the accounts.
     */
    public SpinnerAdapter getAccountAdapter() {
        return accountAdapter;
    }

    @Override
    public void setEnabled(boolean hiImportant) {
        if (hiImportant) {
            stateFilter.set(4);
        } else {
            stateFilter.unset(4);
        }
    }

    @Override
    public void setAccountIds(List<Long> accountIds) {
        // Requires `accountFilter` to have been created by `activate`.
        accountFilter.clear();
        accountFilter.addIds(accountIds);
    }

    @Override
    public void setCategoryFilters(Map<Long, CategoryEditorPresenter.CategoryFilter> filters) {

    }

    public long getSearchId() {
        return SEARCH_ID;
    }

    /**
     * DataObserver class used to let the delegate to set the proper search string
     * when an option in one of the spinners changes.
     */
    private class ChangeObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // Re-applies the current text so the title and summary reflect the latest spinner
            // choices.
            setSearchText(getSearchText());
        }
    }

    /**
     * Callback interface that is told the account IDs when the search is activated.
     */
    public interface AccountIdsListener {
        void onAccountIdsChanged(List<Long> accountIds);
    }

    /**
     * Callback listener for when the alternate search experience should be closed.
     */
    public interface CloseListener {
        /**
         * Callback called when the alternate search experience should close.
         */
        void close();
    }
}
