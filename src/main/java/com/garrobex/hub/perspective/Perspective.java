package com.garrobex.hub.perspective;

import android.content.Context;
import android.content.Intent;
import android.util.SparseBooleanArray;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.hub.folders.PimFolder;
import com.garrobex.hub.settings.CategoryEditorPresenter;
import com.garrobex.hub.settings.SettingsPreferences;
import com.garrobex.menu.RequestedItem;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

/**
 * Interface for model of application perspectives for displaying items in the Hub activity.
 */
public interface Perspective {
    /**
     * Get the ID of the perspective.
     *
     * @return The ID of the perspective.
     */
    long getId();

    /**
     * Get the icon resource of the perspective, in its package.
     *
     * @return The icon resource of the perspective.
     */
    int getIconResId();

    /**
     * Get the group of the perspective in the drawer and in sorting.
     * @return The group of the perspective.
     */
    int getGroupId();
    /**
     * Get the title of this perspective.
     *
     * @return The title of the perspective.
     */
    String getTitle();

    /**
     * FolderPerspective does not define this, so it inherits AbstractPerspective's version.
     */
    String getPackageName();

    /**
     * Indicates if list is pinned to top of view.
     *
     * @return true if the list is pinned to the top of view
     */
    boolean isPinned();

    /**
     * Contains account id within perspectives query.
     * @param accountId account id to check.
     * @return true if the account id is contained in perspective.
     */
    boolean containsAccount(long accountId);

    /**
     * Get perspective filters.
     *
     * @return filters.
     */
    SparseBooleanArray getFilters();

    /**
     * Has item.
     *
     * @param linkId The item identifier.
     * @return true if this perspective has a filter for specified item.
     */
    boolean hasItem(long linkId);
    /**
     * Returns the Filter ID's for the perspective.
     *
     * @return The filter id's.
     */
    ImmutableList<Long> getFilterIds();

    /**
     * Returns the ID's of all accounts of the perspective's collection, whatever their state.
     *
     * @return The list of account ID's
     */
    ImmutableList<Long> getAllAccountIds();

    /**
     * Returns the ID's of the accounts of the perspective.
     *
     * @return The account id's.
     */
    ImmutableList<Long> getAccountIds();

    /**
     * Return associated folder for specified account.
     *
     * @param accountId The account identifier.
     * @return the corresponding result.
     */
    PimFolder getFolder(long accountId);

    /**
     * Return associated folders.
     *
     * @return the corresponding result.
     */
    ImmutableCollection<PimFolder> getFolders();

    /**
     * Check if perspective's list is sortable.
     *
     * @return true if perspective's list is sortable.
     */
    boolean isSortable();

    /**
     * Check if perspective is default otherwise it is custom built.
     *
     * @return true if default otherwise custom built.
     */
    boolean isDefault();

    /**
     * Check if perspective is visible.
     *
     * @return true if perspective is visible.
     */
    boolean isVisible();

    /**
     * Creates an Intent for opening this perspective.
     *
     * @param context A Context used to create the Intent.
     *
     * @return The created Intent.
     */
    Intent createOpenIntent(Context context);

    /**
     * Check if perspective is combined.
     *
     * @return true if combined.
     */
    boolean isCombined();

    /**
     * Check if perspective is currently active.
     *
     * @return true if perspective is currently active.
     */
    boolean isActive();

    /**
     * Indicates if perspective is currently being refreshed.
     *
     * @return true if the perspective is currently being refreshed.
     */
    boolean isRefreshing();

    /**
     * Trigger perspective to refresh the underlying data.
     */
    void refresh();

    /**
     * Creates a query with current perspective values.
     * @param selection managed current selection state.
     * @param settings user permissible settings.
     * @return query as specified by perspective.
     */
    ContentQuery createQuery(SelectionState selection, SettingsPreferences settings);

    /**
     * Returns the requested menu item of the perspective.
     *
     * @return The requested item, or null.
     */
    RequestedItem getRequestedItem();

    /**
     * Returns the filter status of the specified filter.
     *
     * @param filterId The filter id.
     *
     * @return the filter status.
     */
    Boolean getFilterState(int filterId);

    /**
     * Receives a perspective's editable values one field at a time; it is registered through
     * addListener.
     */
    interface PerspectiveListener {
        void setTitle(String value);

        void setFlagged(boolean value);

        void setChecked(boolean value);

        void setUnreadOnly(boolean value);

        void setEnabled(boolean value);

        /**
         * Receives the same SearchTerm type that getSearchTerm returns.
         */
        void setSearchTerm(SearchTerm value);

        void setLabels(List<String> labels);

        /**
         * Receives the account ids the perspective covers, as returned through getAccountIds.
         */
        void setAccountIds(List<Long> accountIds);

        /**
         * Category filters are keyed by a Long id.
         */
        void setCategoryFilters(Map<Long, CategoryEditorPresenter.CategoryFilter> map);
    }

    /**
     * Sets Perspective listener.
     *
     * @param listener The listener.
     */
    void addListener(PerspectiveListener listener);

    /**
     * Returns the Key for storage/retrieval of the perspective.
     *
     * @return The Key for storage/retrieval of the perspective.
     */
    String getKey();

    /**
     * Returns the name of this perspective.
     *
     * @return The name of the perspective.
     */
    String getName();

    /**
     * Return list of labels.
     * @return the labels.
     */
    List<String> getLabels();

    /**
     * Get unread count of the perspective.
     *
     * @return The unread count of the perspective.
     */
    int getUnreadCount();

    /**
     * Get title resource identifier for the perspective.
     *
     * @return The title resource identifier of the perspective.
     */
    int getTitleResId();

    /**
     * Creates an Intent for opening the Perspective Settings when the user chooses to edit this
     * perspective.
     *
     * @param context A Context used to create the Intent.
     *
     * @return The created Intent.
     */
    Intent createSettingsIntent(Context context);

    /**
     * Creates an Intent for opening the Compose Disambiguator.
     *
     * @param context A Context used to create the Intent.
     *
     * @return The created Intent.
     */
    Intent createComposeIntent(Context context);

    /**
     * Returns the search term.
     *
     * @return The search term.
     */
    SearchTerm getSearchTerm();

}
