package com.garrobex.common.ui.list;

import android.app.LoaderManager;
import android.widget.BaseAdapter;

import search.SearchListener;
import app.adapter.CursorFactory;

/**
 * Host of a {@link ListFragment2}: supplies the list's adapter, view type and selection
 * and receives clicks and long presses on the list items. For item selection and action
 * mode, the list host provides a {@link CursorFactory} via the {@link #getSelection()} method.
 */
public interface ListHost  extends SearchListener {

    /**
     * Selects the list layout. BB_STICKY_LIST has no layout of its own and is shown as a plain
     * list.
     */
    enum ViewType {
        LIST,
        GRID,
        STICKY_LIST,
        TREE,
        BB_STICKY_LIST,
        /**
         * Uses the plain tree layout instead when the layout direction is right-to-left.
         */
        TREEHSCROLL,
        CARD_LIST
    }

    /**
     * Indicates if the selection action bar is currently active.
     * @param active true if the selection action bar in active.
     */

    void setSelectionActive(boolean active);

    /**
     * This is called when a list item is clicked.
     *
     * @param selected the item that was selected
     */
    void onItemClicked(Object selected);

    /**
     * Called by the list fragment when item is long pressed
     *
     * @param selected the item that was long pressed.
     */
    void onItemLongPressed(Object selected);

    /**
     * Indicates what style of view this adapter view provides, use this call
     * to return one of the {@link ViewType} values.
     *
     * @return a value from {@link ViewType}
     */
    ViewType getViewType();

    /**
     * Retrieves an adapter for use by the list fragment.
     *
     * @return the base adapter for use.
     */
    BaseAdapter getAdapter();


    /**
     * Retrieve the mechanism by which objects can be selected from the list.
     *
     * @return an CursorFactory for the items in the list, may not be null.
     */
    CursorFactory getSelection();

    /**
     * Reload data using the specified LoaderManager object and loader id.
     * @param loaderManager The manager used to load the data.
     */
    void loadData(LoaderManager loaderManager, int searchCookie);

    /**
     * Initializes the Loader with the specified LoaderManager object and loader id.
     *
     */
    void initLoader(LoaderManager loaderManager, int initCookie);

}
