package com.garrobex.common.ui.list;

import android.content.res.Resources;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrobex.common.ui.bblist.SwipeLayout;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.ui.appbar.BarItem;
import com.garrobex.widget.listview.BBListView;

import listmodel.ChooserModel;
import app.adapter.CursorFactory;
import app.adapter.CursorType;
import app.adapter.FlaggedCursorAdapter;
import app.adapter.ListController;
import app.adapter.ListNavigator;
import app.list.item.StandardListItemHandler;
import app.list.item.SwipeStateListener;
import app.log.Logger;
import app.res2.IdResources;
import app.res2.LayoutResources;
import app.res2.StringIds;
import app.swipe.callback.SwipeItemListener;
import appbar.styled.StyledAppBarItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.menu.MenuCallback;
import com.google.common.base.Preconditions;
import fragments.BaseFragment;

/**
 * This fragment displays a list of items supplied by a {@link ListController}. Items can be
 * swiped to perform an action, and a long press selects multiple items, exposing a batch
 * action bar.
 */
public final class BbListFragment extends BaseFragment<ListController> {
    private static final String LOG_TAG = "BbListFragment";

    private static final int LIST_INFLATED_RES = LayoutResources.list_fragment;

    /**
     * SimpleDateFormat keeps mutable parse state, so this shared instance must stay on a single
     * thread; only parseHeaderDate uses it.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

    /**
     * Last state reported to the toggle listener; repeated reports of the same state are ignored.
     */
    private boolean emptyVisible = false;
    private boolean itemsSelectable = true;
    private boolean choiceEnabled = true;
    private boolean dividersEnabled = true;

    /**
     * -1 means unset; onCreateView only applies these ids when they were set.
     */
    private int recyclerViewId = View.NO_ID;
    private Map<CursorType, ListNavigator> rowHandlers = new HashMap<>();
    private int[] hiddenViewTypes = null;
    private int[] selectableViewTypes = null;
    private int selectorTargetViewId = View.NO_ID;

    private BBListView listView;
    private ItemListAdapter adapter;
    private ScrollView emptyView;
    private ImageView emptyImage;
    private TextView emptyText;
    private ActionModeCallback selectionCallback;
    private BBListView.OnKeyShortcutListener keyShortcutListener;
    private ListController delegate;

    /**
     * Use this method to set the text that is displayed when the list is empty
     *
     * @param emptyText
     *     The text to display.
     */
    public void setEmptyText(CharSequence emptyText) {
        if (this.emptyText != null) {
            this.emptyText.setText(emptyText);
        }
    }

    /**
     * Defines the color of the background of the list.
     *
     * @param resId
     *     The resource color for the background.
     */
    public void setListBackgroundColor(int resId) {
        // Needs the list view, so this may only be called after onCreateView.
        listView.setBackgroundColor(getResources().getColor(resId));
    }

    /**
     * Determines if the user is allowed to select multiple items in the view. By
     * default, the fragment allows the user to select multiple items with a long press on the
     * item.
     *
     * @param hasChoice
     *     Indicates if the user can make a selection.
     */
    public void setChoiceEnabled(boolean hasChoice) {
        // The value is stored so onCreateView can apply it when this is called before the view
        // exists.
        choiceEnabled = hasChoice;
        if (listView != null) {
            listView.setChoiceMode(choiceEnabled
                ? ListView.CHOICE_MODE_MULTIPLE_MODAL : ListView.CHOICE_MODE_NONE);
        }
    }

    /**
     * Set a key shortcut listener on the list view.
     *
     * @param keyShortcutListener Listener to use
     */
    public void setKeyShortcutListener(BBListView.OnKeyShortcutListener keyShortcutListener) {
        this.keyShortcutListener = keyShortcutListener;
        if (listView != null) {
            listView.setOnDispatchKeyShortcutEventListener(keyShortcutListener);
        }
    }

    /**
     * Toggles the dividers.
     *
     * @param enabled <code>True</code> to show the dividers.
     */
    public void setDividersEnabled(boolean enabled) {
        dividersEnabled = enabled;
        if (listView != null) {
            listView.setDividersEnabled(dividersEnabled);
        }
    }

    /**
     * Sets the id of the <code>RecyclerView</code> used by the list view.
     *
     * @param viewId
     *      The id of <code>RecyclerView</code>
     */
    public void setRecyclerViewId(int viewId) {
        recyclerViewId = viewId;
        if (listView != null) {
            listView.setRecyclerViewId(viewId);
        }
    }

    /**
     * Sets the target for the list view selector.
     *
     * @param viewId
     *      The view where the selector drawable should be drawn.
     */
    public void setSelectorTargetViewId(int viewId) {
        selectorTargetViewId = viewId;
        if (listView != null) {
            listView.setSelectorTargetViewId(viewId);
        }
    }

    /**
     * Sets the view types which should not be selectable.
     *
     * @param positions
     *      Array of view types which should not be selectable.
     */
    public void setHiddenViewTypes(int[] positions) {
        // Read at tap time, so it may change at any point; null means no extra hidden types.
        hiddenViewTypes = positions;
    }

    /**
     * Sets the special view types that should be selectable in batch selection mode.
     *
     * @param positions
     *     Array of view types which are selectable items.
     */
    public void setSelectableViewTypes(int[] positions) {
        // Read during selection, so it may change at any point; null adds no extra selectable
        // types.
        selectableViewTypes = positions;
    }

    /**
     * Set the main visibility toggle of the empty list fill view.
     *
     * @param show
     *     Show the empty fill view when true.
     */
    public void setEmptyVisible(boolean show) {
        // A background colour of 0 is fully transparent.
        setEmptyState(show, 0);
    }

    private boolean isRowSelectable(int viewType) {
        // View type 2 is never selectable, whatever hiddenViewTypes holds.
        if (viewType == 2) {
            return false;
        }
        if (hiddenViewTypes != null) {
            for (int hiddenType : hiddenViewTypes) {
                if (viewType == hiddenType) {
                    return false;
                }
            }
        }
        return true;
    }

    private void setupSwipeListener() {
        // Every callback throws IllegalArgumentException unless the controller implements
        // SwipeItemListener. The check runs on each call, not here, and null items are skipped
        // everywhere except getSwipeState.
        adapter.setItemViewBinder(new ItemListAdapter.ItemViewBinder() {
            @Override
            public void bindView(SwipeStateListener stateLayout, Object item) {

                if (!(delegate instanceof SwipeItemListener)) {
                    throw new IllegalArgumentException("BbListFragmentDelegate needs to be " +
                            "an instance of OnItemSwipeListener if swipe is enabled");
                }
                if (item != null) {
                    ((SwipeItemListener) delegate).onItemOpened(stateLayout, item);
                }
            }

            @Override
            public void onItemClicked(SwipeStateListener stateLayout, Object item) {
                if (!(delegate instanceof SwipeItemListener)) {
                    throw new IllegalArgumentException("BbListFragmentDelegate needs to be " +
                            "an instance of OnItemSwipeListener if swipe is enabled");
                }
                if (item != null) {
                    ((SwipeItemListener) delegate).onItemClosed(stateLayout, item);
                }
            }

            @Override
            public void onItemLongClicked(SwipeStateListener stateLayout, Object item) {
                if (!(delegate instanceof SwipeItemListener)) {
                    throw new IllegalArgumentException("BbListFragmentDelegate needs to be " +
                            "an instance of OnItemSwipeListener if swipe is enabled");
                }
                if (item != null) {
                    ((SwipeItemListener) delegate).onItemStartOpen(stateLayout, item);
                }
            }

            @Override
            public void onItemRemoved(Object item) {
                if (!(delegate instanceof SwipeItemListener)) {
                    throw new IllegalArgumentException("BbListFragmentDelegate needs to be " +
                            "an instance of OnItemSwipeListener if swipe is enabled");
                }
                if (item != null) {
                    ((SwipeItemListener) delegate).onItemRemoved(item);
                }
            }

            @Override
            public void onItemAttached(SwipeStateListener stateLayout, Object item) {
                if (!(delegate instanceof SwipeItemListener)) {
                    throw new IllegalArgumentException("BbListFragmentDelegate needs to be " +
                            "an instance of OnItemSwipeListener if swipe is enabled");
                }
                if (item != null) {
                    ((SwipeItemListener) delegate).onItemSelected(stateLayout, item);
                }
            }

            @Override
            public SwipeLayout.SwipeAction getSwipeState(Object item) {
                if (!(delegate instanceof SwipeItemListener)) {
                    throw new IllegalArgumentException("BbListFragmentDelegate needs to be " +
                            "an instance of OnItemSwipeListener if swipe is enabled");
                }
                return ((SwipeItemListener) delegate).getSwipeLayout(item);
            }

            @Override
            public void setItemChecked(Object item, boolean checked) {
                if (!(delegate instanceof SwipeItemListener)) {
                    throw new IllegalArgumentException("BbListFragmentDelegate needs to be " +
                            "an instance of OnItemSwipeListener if swipe is enabled");
                }
                if (item != null) {
                    ((SwipeItemListener) delegate).setItemChecked(item, checked);
                }
            }

            @Override
            public void onItemDismissed(Object item) {
                if (!(delegate instanceof SwipeItemListener)) {
                    throw new IllegalArgumentException("BbListFragmentDelegate needs to be " +
                            "an instance of OnItemSwipeListener if swipe is enabled");
                }
                if (item != null) {
                    ((SwipeItemListener) delegate).onItemClick(item);
                }
            }

            @Override
            public void onItemRecycled(SwipeStateListener stateLayout, Object item) {
                if (!(delegate instanceof SwipeItemListener)) {
                    throw new IllegalArgumentException("BbListFragmentDelegate needs to be " +
                            "an instance of OnItemSwipeListener if swipe is enabled");
                }
                if (item != null) {
                    ((SwipeItemListener) delegate).onItemLongPress(stateLayout, item);
                }
            }
        });
    }

    /**
     * Set the main visibility toggle of the empty list fill view.
     *
     * @param active
     *     Show the empty list image when true.
     * @param backgroundColor
     *     The background color of the empty list view.
     */
    public void setEmptyState(boolean active, int backgroundColor) {
        // Only emptyImage is checked; emptyView is assumed to exist whenever it does.
        if (emptyImage != null) {
            emptyImage.setVisibility(active ? View.VISIBLE : View.GONE);
            emptyView.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Displays the fragment's list of items.
     *
     * @param inflater
     *     The layout inflater object that inflates the fragment's layout.
     * @param container
     *     The layout container.
     * @param savedInstanceState
     *     Saved instance state.
     *
     * @return The view that is displayed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The controller must supply a non-null adapter; the explicit throw fails fast before any
        // layout is inflated.
        delegate = getController();
        adapter = delegate.getItemListAdapter();

        if (adapter == null) {
            throw new NullPointerException("BbListAdapter cannot be null.");
        }

        View view = inflater.inflate(getLayoutResId(delegate.getViewType()),
            container, false);
        listView = view.findViewById(IdResources.list_view);
        listView.setAdapter(adapter);

        // The toolbar holder is looked up in the activity's layout, not in the fragment's own
        // view.
        ViewGroup toolbarHolderView = getActivity().findViewById(IdResources.toolbar_holder);
        listView.setToolbar(toolbarHolderView);

        listView.setItemGestureListener(new BBListView.ItemGestureListener() {
            @Override
            public boolean onItemTapped(int position, BBListView.ItemViewHolder holder) {
                // While a batch selection is active, taps are not consumed here.
                if (selectionCallback.isBatchActive()) {
                    return false;
                }

                boolean isItemRightSwiped = false;

                if (holder instanceof StandardListItemHandler.ItemViewHolder) {
                    SwipeLayout swipeLayout = ((StandardListItemHandler.ItemViewHolder) holder).swipeLayout;
                    isItemRightSwiped = swipeLayout.isRightSwiped();
                    // A tap on a row whose swipe label is showing only dismisses the swipe and
                    // does not click the item.
                    if (swipeLayout.isLabelVisible()) {
                        // Dismiss the swipe action.
                        return swipeLayout.dismissSwipeAction();
                    }
                } else {

                    // Rows whose view type is not selectable are ignored.
                    if (!isRowSelectable(holder.getItemViewType())) {
                        return false;
                    }
                }

                // A right-swiped row forwards no click, but the tap is still reported as consumed
                // when items are selectable.
                if (itemsSelectable && !isItemRightSwiped) {
                    delegate.onItemClicked(adapter.getRawItem(position));
                }

                return itemsSelectable;
            }
        });

        setupSwipeListener();

        // Extra view types listed in selectableViewTypes are accepted on top of the adapter's own
        // answer.
        selectionCallback = new ActionModeCallback(delegate, listView, getResources()) {
            @Override
            public boolean isItemSelectable(int position) {
                if (selectableViewTypes != null) {
                    for (int i : selectableViewTypes) {
                        if (position == i) {
                            return true;
                        }
                    }
                }

                return super.isItemSelectable(position);
            }
        };

        // This filter never matches; it only ends the action mode whenever menu items are
        // filtered.
        if (selectionCallback.actionHandler instanceof AbstractMenuSelection) {
            ((AbstractMenuSelection) selectionCallback.actionHandler).addFilter(
                new MenuItemDetails.MenuItemFilter() {
                    @Override
                    public boolean matches(MenuItemDetails details) {
                        selectionCallback.finishActionMode();
                        return false;
                    }
                });
        }

        emptyView = view.findViewById(IdResources.empty_view);
        emptyImage = view.findViewById(IdResources.empty_image);
        emptyText = view.findViewById(IdResources.empty_text);

        listView.setEmptyView(emptyView);
        // The empty view and empty text are toggled together, and only when the state actually
        // changes.
        adapter.setSelectionListener(new ItemListAdapter.ToggleListener() {
            @Override
            public void onToggled(boolean state) {
                if (emptyVisible == state) {
                    return;
                }

                emptyVisible = state;
                emptyView.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
                emptyText.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
            }
        });

        adapter.setLegacyCursorCallbacks(delegate.createFooterLoader());
        adapter.setLegacyCallbacks(delegate.createHeaderLoader());
        adapter.setCursorCallbacks(delegate.createListLoader());

        // Options stored by the setters before the view existed are applied here, after the
        // adapter is attached.
        listView.setChoiceMode(choiceEnabled
            ? ListView.CHOICE_MODE_MULTIPLE_MODAL : ListView.CHOICE_MODE_NONE);

        listView.setDividersEnabled(dividersEnabled);

        if (recyclerViewId != View.NO_ID) {
            listView.setRecyclerViewId(recyclerViewId);
        }

        if (selectorTargetViewId != View.NO_ID) {
            listView.setSelectorTargetViewId(selectorTargetViewId);
        }

        if (keyShortcutListener != null) {
            listView.setOnDispatchKeyShortcutEventListener(keyShortcutListener);
        }

        // Registered last so that selection callbacks only arrive once the list is fully
        // configured.
        listView.setMultiChoiceModeListener(selectionCallback);
        // Entries are replaced on each onCreateView. DATE_SEPARATOR is only present when the
        // activity implements MenuCallback, so getRowHandler can return null.
        rowHandlers.put(CursorType.UNREAD, new FlaggedCursorAdapter(listView));

        if (getActivity() instanceof MenuCallback) {
            rowHandlers.put(CursorType.DATE_SEPARATOR, new ChooserModel(listView, (MenuCallback) getActivity()));
        }

        return view;
    }

    /**
     * Every view type maps to the same layout.
     */
    private int getLayoutResId(final ListHost.ViewType type) {
        switch (type) {
            case STICKY_LIST:
            default:
                return LIST_INFLATED_RES;
        }
    }

    /**
     * Halts list data loads.
     */
    @Override
    public void onPause() {
        super.onPause();

        Logger.debug(LOG_TAG, "Stop list data");

        // Loads are initialised in onStart, resumed in onResume and stopped here, so the delegate
        // sees calls in that order.
        delegate.destroyLoader(getLoaderManager(), getLoaderId());
    }

    /**
     * Reloads list data
     */
    @Override
    public void onResume() {
        super.onResume();

        Logger.debug(LOG_TAG, "Start list data");

        delegate.restartLoader(getLoaderManager(), getLoaderId());
    }

    @Override
    public void onStart() {
        super.onStart();

        Logger.debug(LOG_TAG, "Initialize list data");

        delegate.initLoader(getLoaderManager(), getLoaderId());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Returns the raw adapter item at the given position of the list.
     *
     * @param position
     *     The requested position.
     *
     * @return The item at the position.
     */
    public Object getItem(int position) {
        // Valid only after onCreateView has set the adapter.
        return adapter.getRawItem(position);
    }

    /**
     * Accessor to the fragment action mode bar for other fragments to access callback.
     * @return
     *      ActionMode for this fragment.
     */
    public BarItem getActionMode() {
        // Null before onCreateView and whenever no action bar is shown.
        return selectionCallback == null ? null : selectionCallback.getActionMode();
    }

    /**
     * Finish the current selection action mode.
     */
    public void finishSelection() {
        // Needs onCreateView to have run, since selectionCallback is created there.
        selectionCallback.finishActionMode();
    }

    /**
     * Checks if an action mode is active.
     *
     * @return Valid action bar active.
     */
    public boolean isActionModeActive() {
        return selectionCallback != null && selectionCallback.hasActionMode();
    }

    /**
     * Accessor to the currently checked items in the list.
     *
     * @return
     *     Returns a <code>SparseBooleanArray</code> containing the items that are checked.
     */
    public SparseBooleanArray getCheckedPositions() {
        return listView.getCheckedItemPositions();
    }

    /**
     * Clears the data of the adapter.
     *
     * @param fragmentTag
     *     Tag to indicate which fragment to invalidate. Must not be null.
     */
    public void clearData(String fragmentTag) {
        // Throws on a null tag; the tag is otherwise only logged.
        Preconditions.checkNotNull(fragmentTag);

        Logger.debug(LOG_TAG,
                fragmentTag);

        adapter.clear();
    }

    /**
     * Reloads the data in this fragment.
     *
     * @param fragmentTag
     *     Tag to indicate which fragment to invalidate. Must not be null.
     */
    public void reloadData(String fragmentTag) {
        Preconditions.checkNotNull(fragmentTag);

        Logger.debug(LOG_TAG,
                fragmentTag);

        delegate.loadData(getLoaderManager(), getLoaderId());
    }

    /**
     * Detects whether the text is still visible as the empty list message.
     *
     * @return
     *     True when the empty list message is visible.
     */
    public boolean isEmptyTextVisible() {
        return emptyText != null && emptyText.getVisibility() == View.VISIBLE;
    }

    /**
     * Determines if items have been selected from the list.
     *  @return
     *      True when at least one item is selected.
     */
    public boolean hasSelectedItems() {
        // Counts only items toggled one at a time; a batch started from a selectable row leaves it
        // at 0.
        return selectionCallback.getSelectedCount() > 0;
    }

    /**
     * Retrieves the handler associated with the row type.
     *
     * @param rowType
     *      The type of row being requested.
     * @return
     *      Returns the handler for the associated row type.
     */
    public ListNavigator getRowHandler(final CursorType rowType) {
        return rowHandlers.get(rowType);
    }

    /**
     * Interprets the selection events provided by the batch action bar.
     */
    private static class ActionModeCallback implements BBListView.MultiChoiceModeListener {
        private CursorFactory actionHandler;
        private ListController host;
        private StyledAppBarItem actionMode;
        /**
         * batchReady stays true from the start of a batch until the action mode is destroyed,
         * blocking per-item toggles meanwhile.
         */
        private boolean batchReady;
        private boolean batchActive = false;
        private BBListView listView;
        private Resources resources;
        private int selectedCount = 0;

        ActionModeCallback(final ListController host, BBListView listView, Resources resources) {
            this.host = host;
            this.listView = listView;
            this.resources = resources;
            // The selection handler is taken once, when the callback is built.
            actionHandler = host.getSelection();
            actionMode = null;
        }

        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            return actionHandler.onSelectionMenuItemClicked(item);
        }

        @Override
        public void onItemStateChanged(StyledAppBarItem mode, int position, long id, boolean checked) {
            try {
                final ItemListAdapter adapter = host.getItemListAdapter();

                int adapterPosition = adapter.toAdapterPosition(position);

                // A batch starts only when the first selectable row is checked while nothing else
                // is selected.
                if (isItemSelectable(adapterPosition) && !batchActive && selectedCount == 0) {
                    batchActive = true;
                    batchReady = true;
                    // The listener is cleared while rows are checked in bulk and set back at the
                    // end of this branch.
                    listView.setMultiChoiceModeListener(null);

                    // Checking starts at the row after the tapped one.
                    listView.setItemsCheckedFrom(position + 1, true);

                    final Object rawItem = adapter.getRawItem(position);
                    final long date;

                    // A String raw item is parsed as a header date; any other item gives -1.
                    if (rawItem instanceof String) {
                        date = parseHeaderDate((String) rawItem);
                    } else {
                        date = -1;
                    }

                    final int priorStartPosition = adapter.getGroupIndex(position);
                    final int checkedItemCount = listView.getCheckedItemCount();
                    final SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
                    int totalHeaders = 0;

                    for (int i = 0; i < checkedPositions.size(); i++) {
                        int adapterItemPosition = adapter.toAdapterPosition(checkedPositions.keyAt(i));
                        if (adapter.isSelectableAt(adapterItemPosition)) {
                            totalHeaders++;
                        }
                    }

                    // For example, 6 checked positions of which 1 is counted above gives a count
                    // of 5.
                    final int count = checkedItemCount - totalHeaders;

                    // No batch action is started when nothing beyond the counted positions is
                    // checked.
                    if (count > 0) {
                        final int priorItemsCount = host.getSectionIndex(mode, date);
                        final Bundle details = new Bundle();

                        details.putLong("header_date", date);
                        details.putInt("prior_items_count", priorItemsCount);
                        details.putInt("prior_start_position", priorStartPosition);

                        MenuItemDetails.MenuItemFilter f = host.getPrimaryAction();

                        // Falls back to a filter that ends the action mode when the controller
                        // supplies none.
                        if (f == null) {
                            f = createDetailsListener();
                        }

                        host.populateMenu(mode.getMenu(), details, f);
                    }

                    listView.setMultiChoiceModeListener(this);
                    // The check mode is reset to -1 in onDetach.
                    adapter.setCheckMode(position);
                } else if (!adapter.isSelectableAt(adapter.toAdapterPosition(position)) &&  !batchReady) {
                    final Object rawItem = adapter.getRawItem(position);

                    try {
                        if (checked) {
                            actionHandler.select(rawItem);
                            selectedCount++;
                        } else {
                            actionHandler.deselect(rawItem);
                            selectedCount--;
                        }

                        // The mode finishes once the last item is deselected.
                        if (selectedCount > 0) {
                            mode.setTitle(String.format(resources.getString(StringIds.selected_count),
                                    selectedCount));
                        } else {
                            mode.finish();
                        }

                        actionHandler.onCreateSelectionMenu(mode.getMenu());
                    } catch (final CursorIndexOutOfBoundsException exception) {
                        Logger.error(LOG_TAG, exception, "Unable to select/deselect item");
                    }
                }
            } catch(final NullPointerException ne) {
                Logger.error(LOG_TAG, ne.getMessage());
            }
        }

        @Override
        public void onAttach(BarItem bar) {
            actionMode = (StyledAppBarItem) bar;
            host.setSelectionActive(true);
        }

        @Override
        public void onDetach(BarItem bar) {
            // A per-item selection is cleared here; a batch selection is left to its own handling.
            if (actionHandler != null && !batchActive) {
                actionHandler.clearSelection();
            }

            actionMode = null;

            // Reset the list state.
            if (batchActive) {
                // Undoes the setCheckMode(position) made when the batch began.
                host.getItemListAdapter().setCheckMode(-1);
            }

            // All state is reset so the next checked row can start a new batch.
            batchActive = false;
            selectedCount = 0;
            batchReady = false;
            // The bar is hidden when it is detached.
            onActionModeHidden(bar);
        }

        @Override
        public void onUpdate(BarItem bar) {
        }

        private void onActionModeHidden(BarItem bar) {
            host.setSelectionActive(false);
        }

        public BarItem getActionMode() {
            return actionMode;
        }

        public int getSelectedCount() {
            return selectedCount;
        }

        public boolean hasActionMode() {
            return actionMode != null;
        }

        /**
         * Determines if the item at the adapter position is selectable.
         *
         * @param position the adapter position of the item to check.
         * @return the adapter's answer for that position.
         */
        public boolean isItemSelectable(int position) {
            // The adapter is fetched from the host on every call.
            return host.getItemListAdapter().isSelectableAt(position);
        }

        public boolean isBatchActive() {
            return batchActive;
        }

        private long parseHeaderDate(final String header) {
            long timestamp;

            try {
                // An eight-digit yyyyMMdd header is read as the last second of that day in the
                // default time zone.
                Date date = DATE_FORMAT.parse(header + " 23:59:59");
                timestamp = date.getTime();
            } catch(final ParseException e) {
                Logger.error(LOG_TAG, e.getMessage());
                // Unparsable text yields -1, the same value used for items that are not headers.
                timestamp = -1;
            }

            return timestamp;
        }

        private MenuItemDetails.MenuItemFilter createDetailsListener() {
            return new MenuItemDetails.MenuItemFilter() {
                @Override
                public boolean matches(MenuItemDetails details) {
                    finishActionMode();
                    return false;
                }
            };
        }

        public void finishActionMode() {
            // Does nothing when no action bar is shown.
            if (actionMode != null) {
                actionMode.performAction();
            }
        }
    }
}
