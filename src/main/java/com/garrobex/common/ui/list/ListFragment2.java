/*
 * ListFragment2 shows a list supplied by a ListHost and runs a multi-item selection through an
 * inline action bar added to the activity's toolbar. onCreateView picks a layout from the host's
 * view type and the layout direction, then wires click and long-press selectors and restores the
 * mode flag and the selected positions from saved state. A long press creates an
 * InlineActionCallback, which starts the bar and registers a data observer. Clicks then toggle
 * items through the host's selection or go to the host. Ending a selection is always deferred
 * through scheduleClear on the shared Handler, while scheduleRestore replays the saved positions
 * after resume.
 */
package com.garrobex.common.ui.list;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.common.ui.list.ListHost.ViewType;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.pim.appbar.PIMToolbar;
import com.garrobex.pim.appbar.PIMToolbarCompat;
import com.garrobex.ui.appbar.BarItem;
import com.garrobex.ui.appbar.MenuBarItem;

import com.google.common.base.Preconditions;
import fragments.BaseFragment;
import app.log.Logger;
import app.res2.IdResources;
import app.res2.LayoutResources;
import app.res2.StringIds;
import app.adapter.CursorFactory;
import app.adapter.CursorRowHandler;
import selection.FreezableListView;
import selection.SelectionRestorer;
import appbar.styled.StyledAppBarItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment for a list view with or without multi selection. Its items, adapter and
 * view type come from a {@link ListHost}. Long pressing an item starts an inline action bar
 * for selecting items; clicks and long presses are passed on to the {@link ListHost}.
 */
public class ListFragment2 extends BaseFragment<ListHost> implements SelectionRestorer {

    private static final String TAG = "ListFragment";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String KEY_MULTI_SELECT = "msmode";
    private static final String KEY_SELECTED_ITEMS = "selected_items";

    /**
     * Created lazily on a long press or restore and set back to null by the clear runnable, so
     * null means no selection session exists.
     */
    private InlineActionCallback actionMode;
    /**
     * Chooses the list's choice mode, lets later long presses add items, and makes data changes
     * re-apply the selection.
     */
    private boolean multiSelectMode;
    protected ListView listView;
    /**
     * Non-null only while registered on the adapter; registerObserver and unregisterObserver use
     * it to avoid registering twice.
     */
    private DataSetObserver dataSetObserver;
    /**
     * Looked up from the activity in onCreateView; the inline bar can only be added when this is
     * non-null.
     */
    protected ViewGroup toolbarView;
    private final Handler handler = new android.os.Handler();
    /**
     * Positions recorded by long presses and by clicks in action mode, saved to the bundle and
     * replayed on resume. Because onCreateView replaces it with the saved list, some readers check
     * it for null.
     */
    private ArrayList<Integer> selectedPositions= new ArrayList<Integer>();
    /**
     * The two runnables are built once and reused, so each scheduling call posts the same object
     * again.
     */
    private Runnable clearRunnable;
    private Runnable restoreRunnable;

    /**
     * TREEHSCROLL uses the plain tree layout under RTL: TREEHSCROLL with isRtl true yields
     * layoutTree, and with false yields layoutTreeHScroll. BB_STICKY_LIST has no case, so the
     * default gives it the list layout.
     */
    private int layoutForViewType (ViewType type, boolean isRtl) {
        int layout;
        switch (type) {
            case LIST:
                layout = LayoutResources.layoutList;
                break;
            case CARD_LIST:
                layout = LayoutResources.layoutCardList;
                break;
            case GRID:
                layout = LayoutResources.layoutGrid;
                break;
            case STICKY_LIST:
                layout = LayoutResources.layoutStickyList;
                break;
            case TREE:
                layout = LayoutResources.layoutTree;
                break;
            case TREEHSCROLL:
                layout = isRtl ? LayoutResources.layoutTree :
                    LayoutResources.layoutTreeHScroll;

                break;
            default:
                layout = LayoutResources.layoutList;
                break;
        }
        return layout;
    }

    /**
     * Routes a click either into the active selection or to the host, keeping selectedPositions in
     * step with toggled items.
     */
    protected class ItemClickSelector implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Object obj = adapterView.getItemAtPosition(position);
            if (obj != null) {
                // Short-circuiting means toggleItem runs only in multi-select mode with an
                // attached bar. If it returns false, for example when the selection is not a
                // CursorRowHandler, the host gets the click and any selection ends 150 ms later.
                if (!(multiSelectMode && actionMode != null && actionMode.isActive() && actionMode.toggleItem(obj))) {
                    getController().onItemClicked(obj);
                    scheduleClear();
                } else if (selectedPositions.contains(position))
                {
                    // Integer.valueOf picks remove(Object): with [7, 3] and position 3, the value
                    // 3 is removed rather than the element at index 3.
                    selectedPositions.remove(Integer.valueOf(position));
                } else
                {
                    selectedPositions.add(position);
                }
            }
        }
    }

    protected class LongClickSelector implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The item may be null. The selection is still asked about it, but the host is only
            // told about non-null items.
            Object obj = adapterView.getItemAtPosition(position);
            // The first long press creates the callback and hooks the menu filter once; later
            // presses reuse it.
            if (actionMode == null) {
                actionMode = new InlineActionCallback();
                attachMenuListener();
            }

            // Outside multi select mode only the first long press starts a selection.
            if ((multiSelectMode || !actionMode.isActive()) && actionMode.isSelectable(obj)) {
                if (!actionMode.isActive()) {
                    // Starts the bar for a new session, or only refreshes the title of one already
                    // attached.
                    actionMode.startActionMode();
                } else {
                    actionMode.refreshIfActive();
                }
                listView.setItemChecked(position, true);

                selectedPositions.add(position); // add to the list
                if (obj != null) {
                    getController().onItemLongPressed(obj);
                }
                // Returning true consumes the long press. False leaves it unhandled when the
                // selection rejects the item, or when outside multi-select mode a selection is
                // already active.
                return true;
            }
            return false;
        }
    }

    /**
     * Walks the adapter from index 0 and checks each row whose converted entry the selection
     * already holds. It stops once as many matches as requested were found or the data ends. The
     * selection is then replaced by the matches, so entries no longer in the data drop out.
     * Example: 3 requested, 10 rows, matches at 2, 5 and 9 returns 3 after index 9; with only two
     * rows still present it returns 2 and the selection shrinks to 2.
     */
    static int restoreSelection(AbstractMenuSelection selection, AbsListView listView, List<RequestedItem> selectedItems) {

        int requiredItemCount = selectedItems.size();
        int dataSize = listView.getAdapter().getCount();

        Logger.debug(TAG, "Selected items count : %d data size : %d ", requiredItemCount, dataSize);

        List<RequestedItem> matchedItems = new ArrayList<RequestedItem>();
        int i;
        for (i = 0; i < dataSize && requiredItemCount > 0; i++) {

            Object entry = listView.getAdapter().getItem(i);
            RequestedItem matchItem = selection.toRequestedItem(entry);
            if (selection.isAlreadySelected(matchItem)) {

                listView.setItemChecked(i, true);
                matchedItems.add(matchItem);
                --requiredItemCount;
                Logger.debug(TAG, "Matching item at index: %d ", i);
            }
        }

        selection.setSelectedItems(matchedItems);
        return matchedItems.size();
    }

    /**
     * Reacts only in multi-select mode and posts the work so it runs after the change
     * notification. Checks are rebuilt from item identity instead of old positions, and the
     * selection ends when nothing matches any more.
     */
    private class DataChangeObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            if (multiSelectMode) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (actionMode != null && actionMode.selection instanceof AbstractMenuSelection) {
                            AbstractMenuSelection menuSelection = (AbstractMenuSelection) actionMode.selection;
                            List<RequestedItem> selectedItems = menuSelection.getSelectedItems();
                            if (selectedItems != null && !selectedItems.isEmpty()) {
                                // Clears the stale checked positions before re-checking the rows
                                // that still match.
                                resetList();
                                int results = restoreSelection(menuSelection, listView, selectedItems);
                                actionMode.refreshIfActive();
                                if (results == 0) {
                                    scheduleClear();
                                }
                            }
                        }
                    }

                });
            }
        }
    }

    /**
     * Joins the host's selection, fetched once at construction, to the styled bar item. The
     * session counts as active only between onAttach and onDetach, while actionBar is set.
     */
    private class InlineActionCallback implements MenuBarItem.MenuListener {
        private StyledAppBarItem actionBar;
        protected CursorFactory selection;
        /**
         * Set by startActionMode and refreshIfActive, and consumed in onAttach, where the bar's
         * menu exists to build the selection menu into.
         */
        private boolean pendingRefresh;

        InlineActionCallback (){
            selection = getController().getSelection();
        }

        private void finishFromMenu() {
            scheduleClear();
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            return handleMenuItem(menuItem);
        }

        @Override
        public void onAttach(BarItem styledActionBarItem) {

            // Freezes the list while the bar is shown, builds the menu if requested, sets the
            // title and tells the host the selection is active.
            actionBar = (StyledAppBarItem)styledActionBarItem;
            setSelectionFrozen(true);

            if (pendingRefresh) {
                pendingRefresh = false;
                selection.onCreateSelectionMenu(actionBar.getMenu());
            }
            updateTitle();
            getController().setSelectionActive(true);
        }

        private void updateTitle() {
            // A title is only set while a bar is attached and the selection can report a count.
            if (actionBar == null || actionMode == null || !(actionMode.selection instanceof CursorRowHandler)) {

                return;
            }
            CursorRowHandler rowHandler = (CursorRowHandler) actionMode.selection;
            Context context = getActivity().getBaseContext();
            Resources res = context.getResources();
            String fmt = res.getString(StringIds.selectedCountFormat);
            // The selected count fills the format's argument, so the title follows every toggle
            // through refreshIfActive.
            actionBar.setTitle(String.format(fmt, rowHandler.getSelectedCount()));
        }

        @Override
        public void onDetach(BarItem b) {
            // Undoes the session in order: list checks, freezing, bar reference (making isActive
            // false), the selection, the positions, the observer and the host flag. actionMode
            // itself stays set until the clear runnable nulls it.
            resetList();
            setSelectionFrozen(false);
            actionBar = null;
            selection.clearSelection();
            selectedPositions.clear();
            unregisterObserver();
            getController().setSelectionActive(false);
        }

        @Override
        public void onUpdate(BarItem b) {
        }

        /**
         * Only marks the menu for rebuilding on the next onAttach and updates the title; an
         * inactive session is left untouched.
         */
        void refreshIfActive() {
            if (isActive()) {
                pendingRefresh = true;
                updateTitle();
            }
        }

        protected boolean handleMenuItem( MenuItem item) {
            // The selection handles the item, and the session is ended afterwards whatever the
            // result.
            boolean result = selection.onSelectionMenuItemClicked(item);
            finishFromMenu();
            return result;
        }

        void finishActionMode() {
            // Without an attached bar nothing happens, and the positions are kept as well.
            if (actionBar != null) {
                actionBar.performAction();
                selectedPositions.clear();
            }
        }

        public BarItem getCurrentActionBar() {
            return actionBar;
        }

        boolean isActive() {
            return actionBar != null;
        }

        /**
         * Returns true whenever the selection is a CursorRowHandler, both for select and deselect.
         * Example: with one item selected, clicking it deselects it, the count drops to 0 and
         * scheduleClear ends the session.
         */
        protected boolean toggleItem(Object obj) {

            if (selection instanceof CursorRowHandler) {
                // This local shadows the fragment's Handler field inside this block.
                CursorRowHandler handler = (CursorRowHandler) selection;
                if (handler.contains(obj)) {
                    handler.deselect(obj);
                    if (handler.getSelectedCount() == 0) {
                        // Nothing left selected, so end the selection.
                        scheduleClear();
                    } else {
                        actionMode.refreshIfActive();
                    }
                } else {
                    handler.select(obj);
                    actionMode.refreshIfActive();
                }
                return true;
            }
            return false;
        }

        /**
         * Selectability is the boolean result of the selection's select call on the item itself.
         */
        boolean isSelectable(Object obj) {
            return selection.select(obj);
        }

        /**
         * pendingRefresh is set before the bar is built so that onAttach fills its menu. Without a
         * toolbar it logs and still registers the observer, but returns null and leaves the
         * session inactive.
         */
        public StyledAppBarItem startActionMode() {

            // The menu is handed to the selection once the action bar has been created.
            pendingRefresh = true;

            final StyledAppBarItem barItem;
            if (null == toolbarView) {
                Log.e(TAG, "startInlineActionMode(): Can't start without Toolbar reference");
                registerObserver();
                return null;
            }

            StyledAppBarItem.Builder builder = new StyledAppBarItem.Builder(toolbarView, 0);
            builder.setListener(this);
            barItem = builder.build();
            // The bar is added only to one of the two toolbar types; with any other view it is
            // built but not added.
            if (toolbarView instanceof PIMToolbarCompat) {
                ((PIMToolbarCompat) toolbarView).addItem(barItem);
            } else if (toolbarView instanceof PIMToolbar) {
                ((PIMToolbar) toolbarView).addItem(barItem);
            }
            registerObserver();

            return barItem;
        }


        protected void setSelectionFrozen(boolean freeze) {
            // Only a FreezableListView can be frozen; other list views ignore the call.
            if (listView instanceof FreezableListView) {
                FreezableListView freezableListView = (FreezableListView) listView;
                if (freeze) {
                    freezableListView.freeze();
                } else {
                    freezableListView.unfreeze();
                }
            }
        }
    }

    /**
     * Needs the adapter already set on the list; the null check keeps one registration at a time.
     */
    private void registerObserver() {
        if (dataSetObserver == null) {
            dataSetObserver = new DataChangeObserver();
            listView.getAdapter().registerDataSetObserver(dataSetObserver);
            Logger.debug(TAG, "Registering as data set observer");
        }
    }

    private void attachMenuListener () {
        // Finish the action mode (later, on the handler) once a menu item has been handled.
        if (actionMode.selection instanceof AbstractMenuSelection) {

            ((AbstractMenuSelection) actionMode.selection).addFilter(new MenuItemDetails.MenuItemFilter() {

                @Override
                public boolean matches (MenuItemDetails menuItem) {
                    // The filter serves as a hook: each check schedules the finish, and returning
                    // false means it matches no item.
                    actionMode.finishFromMenu();
                    return false;
                }
            });
        }
    }


    /**
     * Clears every checked position and redraws the rows so they lose their checked look.
     */
    private void resetList() {
        listView.clearChoices();
        listView.invalidateViews();
    }

    /**
     * After 150 ms, and only while the activity is alive, the runnable finishes the bar and drops
     * the callback, so the next long press builds a fresh one. Without a session it only clears
     * the list's checks.
     */
    protected void scheduleClear () {
        if (clearRunnable == null) {
            clearRunnable = new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        if(actionMode != null) {
                            actionMode.finishActionMode();
                            actionMode = null;
                        } else {
                            resetList();
                        }
                    }
                }
            };
        }
        handler.postDelayed(clearRunnable, 150);
    }


    /**
     * After 150 ms, re-checks each saved position that still yields an item, creating the callback
     * if needed. The bar starts only when at least one row ended up checked and no session is
     * active.
     */
    protected void scheduleRestore () {
        if (restoreRunnable == null) {
            restoreRunnable = new Runnable() {
                @Override
                public void run() {
                    for (int value : selectedPositions) {
                        Object obj = listView.getItemAtPosition(value);
                        if (obj != null) {
                            if (actionMode == null) {
                                actionMode = new InlineActionCallback();
                                attachMenuListener();
                            }

                            if (actionMode.isSelectable(obj)) {
                                listView.setItemChecked(value, true);
                            }
                        }
                    }

                    if (actionMode != null && listView.getCheckedItemCount() > 0 && !actionMode.isActive()) {
                        actionMode.startActionMode();
                    }
                }
            };
        }
        handler.postDelayed(restoreRunnable, 150);
    }

    public BarItem getActionBar() {
        // Null when no session exists or no bar is attached.
        return actionMode == null ? null : actionMode.getCurrentActionBar();
    }

    @Override
    public void restoreSelectionIfNeeded() {
        if (selectedPositions != null && selectedPositions.size() > 0) {
            scheduleRestore();
        }
    }

    public boolean isActionModeActive() {
        return actionMode != null && actionMode.isActive();
    }

    /**
     * Ends the selection only when no positions are recorded, then asks the host to reload with
     * this fragment's loader id.
     */
    public void showError(String message) {
        Preconditions.checkNotNull(message);
        Logger.debug(TAG, message);
        if (selectedPositions == null || selectedPositions.size() == 0) {
            scheduleClear();
        }
        getController().loadData(getLoaderManager(), getLoaderId());
    }

    public void refreshAdapter(String message) {
        Preconditions.checkNotNull(message);
        Logger.debug(TAG, message);
        // If a selection observer is registered, this notification re-applies the selection
        // through DataChangeObserver.
        getController().getAdapter().notifyDataSetChanged();
    }

    /**
     * Applied at once when the view exists; otherwise onCreateView applies the stored flag.
     */
    public void setMultiSelectMode(boolean multiSelectMode) {
        this.multiSelectMode = multiSelectMode;
        if (listView != null) {
            listView.setChoiceMode(multiSelectMode ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        }
    }

    /**
     * Setting the field to null lets a later session register again.
     */
    public void unregisterObserver() {
        if (dataSetObserver != null) {
            listView.getAdapter().unregisterDataSetObserver(dataSetObserver);
            dataSetObserver = null;

            Logger.debug(TAG, "Unregistering as data set observer");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader is only started while the activity is alive and not finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getController().initLoader(getLoaderManager(), getLoaderId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Returns no view when the activity is missing or finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            toolbarView = getActivity().findViewById(IdResources.toolbarViewId);
            Configuration config = container.getContext().
                getResources().getConfiguration();

            ViewType viewType = getController().getViewType();
            // The layout direction comes from the container's configuration and only matters for
            // TREEHSCROLL.
            boolean isRtl = config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            View view = inflateListView(inflater, container, layoutForViewType(viewType, isRtl));
            listView.setOnItemClickListener(new ItemClickSelector());
            listView.setOnItemLongClickListener(new LongClickSelector());

            // Saved values override both fields before the choice mode is applied.
            // getIntegerArrayList gives null when the key is absent.
            if (savedInstanceState != null) {
                multiSelectMode = savedInstanceState.getBoolean(KEY_MULTI_SELECT, false);
                selectedPositions = savedInstanceState.getIntegerArrayList(KEY_SELECTED_ITEMS);
            }

            listView.setChoiceMode(multiSelectMode ? ListView.CHOICE_MODE_MULTIPLE :
                ListView.CHOICE_MODE_SINGLE);

            // The adapter must be set here, since registerObserver and restoreSelection read it
            // from the list.
            listView.setAdapter(getController().getAdapter());
            onListViewCreated(listView);
            return view;
        }
        return null;
    }

    /**
     * Hook for subclasses, called once the list has its adapter; empty by default.
     */
    public void onListViewCreated (ListView listView) {

    }

    /**
     * Assigns the listView field as a side effect and expects the layout to contain both the list
     * id and the empty view id.
     */
    private View inflateListView(LayoutInflater inflater, ViewGroup container, int layoutId) {
        View view = inflater.inflate(layoutId, container, false);
        listView = view.findViewById(IdResources.listViewId);
        TextView empty = view.findViewById(IdResources.emptyViewId);
        listView.setEmptyView(empty);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays positions kept across a pause or restored from the bundle.
        if (selectedPositions != null && selectedPositions.size() > 0) {
            scheduleRestore();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_MULTI_SELECT, multiSelectMode);
        // Only positions are saved; the checked rows themselves are rebuilt by scheduleRestore.
        outState.putIntegerArrayList(KEY_SELECTED_ITEMS, selectedPositions);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping ends any selection once the delay passes, unless the activity is finishing by
        // then.
        scheduleClear();
    }

    public void clearSelectionLater() {
        scheduleClear();
    }

    /**
     * Filters the host's adapter by the text, when the adapter can filter.
     */
    public void updateFilter(String text) {
        // Adapters that cannot filter ignore the text.
        if (getController().getAdapter() instanceof Filterable) {
            ((Filterable) getController().getAdapter()).getFilter().filter(text);
        }
    }


}
