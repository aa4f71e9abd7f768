package com.garrobex.hub.perspective;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseBooleanArray;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.hub.folders.PimFolder;
import com.garrobex.hub.settings.SettingsPreferences;
import com.garrobex.hub.ui.ComposeDisambiguatorActivity;
import com.garrobex.menu.RequestedItem;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;

import app.account.AccountCollection;
import app.folders.query.FolderSource;
import app.query.MimeTypeFilter;
import app.query.QueryClauses;
import app.query.SelectionFilter;
import app.query.StateOrFilter;
import data.query.ContentQueryBuilder;
import provider.DataGraphUris;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the perspectives: a named list of the items of a collection of accounts, with its
 * folders, state filters and search term.
 */
public abstract class AbstractPerspective implements Perspective {
    /** Rows a list asks for at first; each further page adds as many. */
    private static final int PAGE_SIZE = 250;

    protected final long perspectiveId;
    protected String title;
    /** Package the perspective's icon comes from. */
    protected final String packageName;
    /** Group of the perspective in the drawer and in sorting. */
    protected final int groupId;
    /** Icon resource of the perspective, in packageName. */
    protected final int iconResId;
    protected final AccountCollection dataSource;
    protected final FolderSource folderSource;
    protected SparseBooleanArray filters;
    protected SearchTerm searchTerm;
    protected int unreadCount;
    protected int limit = PAGE_SIZE;
    protected int previousLimit;
    private boolean active;
    private boolean refreshing;
    private final List<PerspectiveListener> listeners = new ArrayList<>();

    protected AbstractPerspective(long perspectiveId, String title, String packageName, int groupId,
            int iconResId, AccountCollection dataSource, FolderSource folderSource,
            SparseBooleanArray filters, SearchTerm searchTerm) {
        this.perspectiveId = perspectiveId;
        this.title = title;
        this.packageName = packageName;
        this.groupId = groupId;
        this.iconResId = iconResId;
        this.dataSource = dataSource;
        this.folderSource = folderSource;
        this.filters = filters == null ? new SparseBooleanArray() : filters;
        this.searchTerm = searchTerm;
    }

    /**
     * Returns the values to save for this perspective, or null when it is not saved.
     */
    public abstract PerspectiveMemento getMemento();

    @Override
    public long getId() {
        return perspectiveId;
    }

    @Override
    public int getIconResId() {
        return iconResId;
    }

    @Override
    public int getGroupId() {
        return groupId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public String getKey() {
        return title;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public boolean isPinned() {
        return false;
    }

    @Override
    public boolean containsAccount(long accountId) {
        return dataSource.getIds().contains(accountId);
    }

    @Override
    public SparseBooleanArray getFilters() {
        return filters;
    }

    @Override
    public Boolean getFilterState(int filterId) {
        return filters.get(filterId);
    }

    @Override
    public boolean hasItem(long linkId) {
        return containsAccount(linkId);
    }

    @Override
    public ImmutableList<Long> getFilterIds() {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < filters.size(); i++) {
            if (filters.valueAt(i)) {
                ids.add((long) filters.keyAt(i));
            }
        }
        return ImmutableList.copyOf(ids);
    }

    @Override
    public ImmutableList<Long> getAllAccountIds() {
        return dataSource.getIds();
    }

    /**
     * The ids of all accounts of the collection, whatever their state.
     */
    public List<Long> accountIds() {
        return dataSource.getIds();
    }

    @Override
    public PimFolder getFolder(long folderId) {
        return folderSource.getFolder(folderId);
    }

    @Override
    public ImmutableCollection<PimFolder> getFolders() {
        return folderSource.getFolders();
    }

    @Override
    public boolean isSortable() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return !dataSource.isEmpty();
    }

    /**
     * True when the perspective is hidden by the user's settings.
     */
    public boolean isDisabledBy(SettingsPreferences settings) {
        return false;
    }

    /**
     * True when the perspective shows the items of several accounts in one list.
     */
    public boolean isUnified() {
        return false;
    }

    /**
     * True when the message belongs to this perspective.
     */
    public boolean hasMessage(long messageId) {
        return false;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    @Override
    public void refresh() {
        previousLimit = 0;
        limit = PAGE_SIZE;
    }

    /**
     * Asks for one more page of rows.
     */
    public void increaseLimit() {
        previousLimit = limit;
        limit += PAGE_SIZE;
    }

    public int getLimit() {
        return limit;
    }

    public int getPreviousLimit() {
        return previousLimit;
    }

    @Override
    public void addListener(PerspectiveListener listener) {
        listeners.add(listener);
        listener.setTitle(title);
        listener.setAccountIds(accountIds());
        listener.setSearchTerm(searchTerm);
        listener.setLabels(getLabels());
    }

    @Override
    public List<String> getLabels() {
        return Collections.emptyList();
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    @Override
    public SearchTerm getSearchTerm() {
        return searchTerm;
    }

    @Override
    public ContentQuery createQuery(SelectionState selection, SettingsPreferences settings) {
        Preconditions.checkNotNull(selection);
        return createQueryBuilder(selection, settings).build();
    }

    /**
     * Builds the query of the perspective's items for the selection and settings given.
     */
    public ContentQueryBuilder createQueryBuilder(SelectionState selection, SettingsPreferences settings) {
        return buildQuery(selection, settings);
    }

    /**
     * The items of the collection's accounts in the data graph, by timestamp, filtered by the
     * selection's filter, the chosen folder and the search term.
     */
    protected ContentQueryBuilder buildQuery(SelectionState selection, SettingsPreferences settings) {
        ContentQueryBuilder queryBuilder = new ContentQueryBuilder();
        Uri sourceUri = DataGraphUris.withQueryMode(
                DataGraphUris.withDataGraphAuthority(app.datagraph.DataGraphUris.ENTITY_W_SEP_URI), 1);
        queryBuilder.setProjection(app.datagraph.DataGraphUris.Columns.ENTITY_PROJECTION);
        queryBuilder.setUri(sourceUri.buildUpon()
                .appendQueryParameter("limit", Integer.toString(limit)).build());
        queryBuilder.where(QueryClauses.hasBits("system_state", 4L));
        if (settings.getFiledDisplayMode() == SettingsPreferences.FiledDisplayMode.FOLDER_ONLY) {
            new StateOrFilter().apply(queryBuilder, selection, settings);
        }
        new MimeTypeFilter(dataSource, "account_id").apply(queryBuilder, selection, settings);
        addStateSelection(queryBuilder, settings.isShowSent(), settings.isFiledShownInAccountView(), false);
        new SelectionFilter().apply(queryBuilder, selection, settings);
        addTimestampSelection(selection, queryBuilder);
        if (searchTerm != null) {
            searchTerm.buildQuery(queryBuilder);
        }
        queryBuilder.orderByDescCollated("timestamp_override", "_id");
        return queryBuilder;
    }

    /**
     * Hides sent items (state bit 16) and filed items (mask 320) unless the settings show them.
     * In link mode filed items stay, as links carry them.
     */
    protected void addStateSelection(ContentQueryBuilder queryBuilder, boolean showSent,
            boolean showFiled, boolean linksOnly) {
        if (!showSent) {
            queryBuilder.where(QueryClauses.lacksBits("state", 16L));
        }
        if (!showFiled && !linksOnly) {
            queryBuilder.where(QueryClauses.lacksBits("state", 320L));
        }
    }

    /**
     * Bounds the rows of the selected account to the folder chosen in it, if any.
     */
    protected void addTimestampSelection(SelectionState selection, ContentQueryBuilder queryBuilder) {
        if (selection != null && selection.hasSelectedThread()) {
            queryBuilder.where(QueryClauses.equal("group_id", selection.getSelectedThreadId()));
        }
    }

    /** No item of its own and no title resource, unless the perspective says otherwise. */
    @Override
    public RequestedItem getRequestedItem() {
        return null;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    /** Compose from any perspective goes through the compose chooser. */
    @Override
    public Intent createComposeIntent(Context context) {
        return new Intent(context, ComposeDisambiguatorActivity.class);
    }
}
