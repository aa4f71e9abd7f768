package com.garrobex.widget.listview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.core.view.accessibility.AccessibilityEventCompat;
import androidx.core.view.accessibility.AccessibilityRecordCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import appbar.styled.StyledAppBarItem;
import com.garrobex.pim.appbar.PIMToolbar;
import com.garrobex.pim.appbar.PIMToolbarCompat;
import com.garrobex.ui.appbar.BarItem;
import com.garrobex.ui.appbar.MenuBarItem;
import app.shortcut.ShortcutManager2;

import java.util.HashMap;
import java.util.Map;

/**
 * Feature rich ListView.
 *
 * This ListView provides a view for displaying large data sets within a
 * scrollable window. The user specifies the adapter used to populate the list,
 * which provides the bridge between the source data and the individual list
 * item views. It also offers options such as dividers between items, sticky
 * headers and choice modes like single or multi selection.
 *
 * This widget uses RecyclerView components.
 */
public class BBListView extends FrameLayout {
    /**
     * Interface definition which is notified of key shortcut events
     * dispatched to the list.
     */
    public interface OnKeyShortcutListener {
        /**
         * Called after the list has processed a key shortcut event.
         *
         * @param event the KeyEvent which was processed.
         */
        void onKeyShortcut(KeyEvent event);
    }


    /**
     * Callback interface for when items are checked or unchecked while the
     * inline action mode is active.
     */
    public interface MultiChoiceModeListener extends MenuBarItem.MenuListener {
        /**
         * Called when an item is checked/unchecked during selection mode.
         *
         * @param mode     The {@link StyledAppBarItem} of the action mode
         * @param position Adapter position of the item that changed
         * @param id       Adapter ID of the item that changed
         * @param checked  <code>true</code> if the item is now checked, <code>false</code>
         *                 otherwise
         */
        void onItemStateChanged(StyledAppBarItem mode, int position, long id,
                                boolean checked);
    }

    /**
     * Implemented by row views that draw their edges depending on whether
     * neighbouring rows are activated.
     */
    public interface RowEdgeListener {
        void setEdges(boolean selected, boolean top, boolean bottom);
    }


    /**
     * Base adapter class for BBListView. BBListView users should extend this class
     * when supplying their own adapter implementation.
     *
     * This is effectively an extension of {@link RecyclerView.Adapter}, but
     * offers some additional features. Mainly, support for scale gestures
     * through a {@link ScaleEventListener} as well as the ability for a
     * subclass to mark section and pinned headers.
     */
    public static abstract class SelectableAdapter<VH extends ItemViewHolder>
            extends RecyclerView.Adapter<VH> {
        private ScaleEventListener scaleListener = null;

        /**
         * An interface which listens for scale events. Implementations of this
         * interface may be used with BBListView to support quick
         * scale actions.
         */
        public interface ScaleEventListener {
            /**
             * Handles a scale event with the associated {@link ScaleGestureDetector}.
             *
             * @param s The {@link ScaleGestureDetector} which occurred.
             */
            void onScaleEvent(ScaleGestureDetector s);
        }

        /**
         * An abstract implementation of the {@link ScaleEventListener} interface.
         *
         * This should be used by BBListView users to perform a specific action
         * when the accumulated scale passes the threshold to either grow or shrink.
         */
        public static abstract class ThresholdScaleListener
                implements ScaleEventListener {

            private float scaleFactor = 1f;

            @Override
            public final void onScaleEvent(ScaleGestureDetector s) {
                // A previous vertical span of zero or less gives nothing to compare against, so the
                // accumulated factor is reset and no callback fires.
                if (s.getPreviousSpanY() <= 0) {
                    scaleFactor = 1f;
                    return;
                }

                // Accumulates the product of vertical span ratios across events. Example: spans
                // 200 -> 210 -> 225 give 1.05, then 1.125, which is above 1.1, so onScaleGrow
                // fires and the factor resets to 1.
                scaleFactor *= s.getCurrentSpanY() / s.getPreviousSpanY();
                // Between 0.9 and 1.1 the factor keeps accumulating. Each trigger resets it to 1,
                // so a continued pinch fires again after roughly another 10%.
                if (scaleFactor < 0.9f) {
                    scaleFactor = 1f;
                    onScaleShrink();
                } else if (scaleFactor > 1.1f) {
                    scaleFactor = 1f;
                    onScaleGrow();
                }
            }

            /**
             * Called when the accumulated scale falls below the shrink threshold.
             */
            public abstract void onScaleShrink();
            /**
             * Called when the accumulated scale rises above the grow threshold.
             */
            public abstract void onScaleGrow();
        }

        /**
         * Default constructor for SelectableAdapter.
         * Sets hasStableIds to true.
         */
        public SelectableAdapter() {
            // Checked state pairs positions with item ids, so stable ids are required. getItemId
            // below throws unless a subclass overrides it.
            super.setHasStableIds(true);
        }

        @Override
        public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            // The adapter may only be attached to the RecyclerView owned by a BBListView; any
            // other parent fails this cast.
            onDetachedFromList((BBListView) recyclerView.getParent());
        }

        @Override
        public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            onAttachedToList((BBListView) recyclerView.getParent());
        }

        /**
         * Dispatch the scale motion event.
         *
         * Only dispatches events if there is a {@link ScaleEventListener} attached;
         * otherwise, does nothing.
         *
         * @param s The scale gesture event being dispatched.
         */
        void dispatchScaleEvent(ScaleGestureDetector s) {
            ScaleEventListener listener = scaleListener;
            if (listener != null) {
                listener.onScaleEvent(s);
            }
        }

        /**
         * Returns the currently attached scale event listener for this adapter.
         *
         * @return the {@link ScaleEventListener} if it exists; null otherwise.
         */
        public ScaleEventListener getScaleListener() {
            return scaleListener;
        }

        /**
         * Finds the previous pinned header in the list. Starts at position and
         * works its way up to 0. This method calls {@link #isPinnedHeader(int)}
         *
         * @param position the index
         *
         * @return The previous index that is a pinned header. Will return -1 if no pinned
         *         header has been found.
         */
        public int findPreviousPinned(int position) {
            // Returns position itself when it is a pinned header, and -1 when none is found at or
            // above it.
            while (position >= 0 && !isPinnedHeader(getItemViewType(position))) {
                position--;
            }

            return position;
        }

        /**
         * Checks if a scale event listener is attached
         *
         * @return  true if the listener is available and false if it isn't
         */
        boolean hasScaleListener() {
            return (getScaleListener() != null);
        }

        /**
         * Checks whether the item at position can be selected
         *
         * @param position the index
         *
         * @return Return false if item is a section header; true otherwise
         */
        public boolean isItemSelectable(int position) {
            return !isSectionHeader(getItemViewType(position));
        }

        /**
         * Sets the ScaleEventListener. This listener will be called when a
         * scale event has occurred if one is attached.
         *
         * @param l The {@link ScaleEventListener} to handle the event.
         */
        public void setScaleListener(ScaleEventListener l) {
            scaleListener = l;
        }

        /**
         * Checks whether items of the given view type can be selected
         *
         * @param viewType the view type
         *
         * @return Return false if the view type is a section header; true otherwise
         */
        public boolean isViewTypeSelectable(int viewType) {
            return !isSectionHeader(viewType);
        }

        /**
         * Returns the stable row ID for this list items.
         *
         * BBListView requires stable IDs for all items. If an adapter is created
         * without stable IDs this method throws an {@link UnsupportedOperationException}.
         */
        @Override
        public long getItemId(int position) {
            throw new UnsupportedOperationException("ListView Adapters have to support stable Ids " +
                    "by implementing getItemId");
        }

        /**
         * Override to mark a view type as a section header.
         *
         * @return {@code true} if the view type is a section header
         */
        public boolean isSectionHeader(int viewType) {
            return false;
        }

        /**
         * Override to mark a view type as a pinned header.
         *
         * @return {@code true} if the view type is a pinned header
         */
        public boolean isPinnedHeader(int viewType) {
            return false;
        }

        /**
         * Callback invoked when this adapter is attached to a BBListView.
         *
         * @param subList the list this adapter was attached to
         */
        public void onAttachedToList(BBListView subList) {}

        /**
         * Callback invoked when this adapter is detached from a BBListView.
         *
         * @param subList the list this adapter was detached from
         */
        public void onDetachedFromList(BBListView subList) {}
    }

    public static abstract class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Receives tap and long press gestures on list items.
     */
    public static class ItemGestureListener {
        public boolean onItemTapped(int position, ItemViewHolder holder) {
            throw null;
        }

        public boolean onItemLongPressed(int position, ItemViewHolder holder) {
            return false;
        }
    }

    /**
     * Forwards pinch gestures to the adapter.
     */
    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector s) {
            final SelectableAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.dispatchScaleEvent(s);
            }

            return true;
        }
    }

    /**
     * Layout manager which reports accessibility positions to accessibility
     * services.
     *
     * Unless the 'headerIsRowItem' flag is set, section headers and pinned
     * headers are not counted as items in the reported positions.
     */
    private class AccessibleLayoutManager extends LinearLayoutManager {
        /**
         * Constructs a new AccessibleLayoutManager.
         *
         * @param c the context to use
         */
        public AccessibleLayoutManager(Context c) {
            super(c);
        }

        /**
         * Translates a position to an accessibility position which should be sent to the
         * accessibility services.
         *
         * @param position the adapter position
         * @return an accessibility position
         */
        private int toAccessibilityPosition(int position) {
            // Counts the section and pinned headers at indices 0 through position and subtracts
            // them. The upper bound is clamped to the last index, so passing the item count
            // subtracts every header. Example: headers at 0 and 3, position 5 gives 5 - 2 = 3;
            // count 10 with two headers gives 8. With an empty adapter the clamp gives -1 and
            // nothing is subtracted.
            final SelectableAdapter adapter = (SelectableAdapter) recyclerView.getAdapter();

            int lastPosition = position;

            if (lastPosition < 0) {
                lastPosition = 0;
            } else if (lastPosition > (adapter.getItemCount() - 1)) {
                lastPosition = adapter.getItemCount() - 1;
            }

            int aPosition = position;

            for (int i = 0; i <= lastPosition; i++) {
                if (adapter.isSectionHeader(adapter.getItemViewType(i))
                        || adapter.isPinnedHeader(adapter.getItemViewType(i))) {
                    // Headers are not counted as items.
                    aPosition--;
                }
            }

            return aPosition;
        }

        @Override
        public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
            super.onInitializeAccessibilityEvent(event);
            AccessibilityRecordCompat record =
                    AccessibilityEventCompat.asRecord(event);

            if (record.getFromIndex() != -1 || record.getToIndex() != -1) {
                final SelectableAdapter adapter = (SelectableAdapter) recyclerView.getAdapter();
                int lastVisible = findLastVisibleItemPosition();
                int firstVisible = findFirstVisibleItemPosition();

                // When either bound is -1 the record is left as the superclass filled it.
                if (lastVisible != RecyclerView.NO_POSITION && firstVisible != RecyclerView.NO_POSITION) {
                    // With headerIsRowItem the raw positions are reported; otherwise positions
                    // exclude headers.
                    if (headerIsRowItem) {
                        record.setToIndex(lastVisible);
                        record.setFromIndex(firstVisible);
                    } else {
                        record.setToIndex(toAccessibilityPosition(lastVisible));

                        // Skip headers at the end position.
                        while (firstVisible < lastVisible &&
                                (adapter.isSectionHeader(adapter.getItemViewType(firstVisible)) ||
                                        adapter.isPinnedHeader(adapter.getItemViewType(firstVisible)))) {
                            firstVisible++;
                        }

                        record.setFromIndex(toAccessibilityPosition(firstVisible));
                    }
                }
            }
        }

        @Override
        public void onInitializeAccessibilityEvent(RecyclerView.Recycler recycler,
                                                    RecyclerView.State state, AccessibilityEvent event) {
            AccessibilityRecordCompat record =
                    AccessibilityEventCompat.asRecord(event);

            super.onInitializeAccessibilityEvent(recycler, state, event);
            if (record.getItemCount() != -1) {
                final SelectableAdapter adapter = (SelectableAdapter) recyclerView.getAdapter();

                if (headerIsRowItem) {
                    record.setItemCount(adapter.getItemCount());
                } else {
                    record.setItemCount(toAccessibilityPosition(adapter.getItemCount()));
                }
            }
        }
    }

    /**
     * Provides a proxy listener between BBListView consumers and the
     * action mode
     */
    private class MultiChoiceCallback implements MultiChoiceModeListener {
        private MultiChoiceModeListener consumerListener;

        /**
         * Sets the listener to be notified of item state changes and action mode events
         *
         * @param multiChoiceModeListener  the listener to notify
         */
        public void setListener(MultiChoiceModeListener multiChoiceModeListener) {
            consumerListener = multiChoiceModeListener;
        }

        @Override
        public void onItemStateChanged(StyledAppBarItem item, int position, long id,
                                       boolean checked) {
            if (this.consumerListener != null) {
                this.consumerListener.onItemStateChanged(item, position, id, checked);
            }

            // Runs after the consumer's listener, so that listener sees the final uncheck before
            // the bar item's action is performed.
            if (BBListView.this.getCheckedItemCount() == 0 && item != null) {
                item.performAction();
            }
        }

        @Override
        public void onAttach(BarItem b) {
            if (this.consumerListener != null) {
                this.consumerListener.onAttach(b);
            }
        }

        @Override
        public void onDetach(BarItem barItem) {
            // Checks are cleared silently here; with actionMode then null, modal checks are
            // refused until a new action mode starts.
            clearCheckedStates(false);

            BBListView.this.actionMode = null;

            if (this.consumerListener != null) {
                this.consumerListener.onDetach(barItem);
            }
        }

        @Override
        public void onUpdate(BarItem b) {
            if (this.consumerListener != null) {
                this.consumerListener.onUpdate(b);
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (this.consumerListener != null) {
                return this.consumerListener.onMenuItemClick(item);
            }

            return false;
        }
    }

    /**
     * Observes the backing adapter and keeps the checked item positions
     * in step with insertions and removals.
     */
    private class CheckStateObserver extends RecyclerView.AdapterDataObserver {
        /**
         * Builds a new map rather than editing in place, because keys change while iterating.
         * Example: checked {2, 5, 8}, removing 2 items from position 4 keeps 2, drops 5 and moves
         * 8 to 6. Ids are re-read from the adapter, which already reflects the removal.
         */
        private void removeCheckedRange(int positionStart, int itemCount, boolean notify) {
            HashMap<Integer, Long> oldCheckedIdMap = checkedIdMap;

            checkedIdMap = new HashMap<>(0);

            for (int oldKey : oldCheckedIdMap.keySet()) {
                if (oldKey >= positionStart && oldKey < positionStart + itemCount) {
                    // Removed items are dropped from the checked map.
                    if (actionMode != null) {
                        multiChoiceCallback.onItemStateChanged(actionMode, oldKey,
                                oldCheckedIdMap.get(oldKey), false);
                    }
                } else if (oldKey >= positionStart + itemCount) {
                    // Items after the removed range shift down.
                    checkedIdMap.put(oldKey - itemCount,
                            getAdapter().getItemId(oldKey - itemCount));
                } else {
                    checkedIdMap.put(oldKey, getAdapter().getItemId(oldKey));
                }
            }

            updateEmptyViewVisibility();
        }

        @Override
        public void onChanged() {
            // A pending map from onRestoreInstanceState takes priority and is applied only once
            // the adapter has items. Otherwise the current map is re-matched by id without
            // notifying the listener.
            if (hasSavedCheckedIds()) {
                restoreCheckedState(savedChoiceMode, savedCheckedIdMap);
            } else {
                restoreCheckStates(checkedIdMap, false);
            }

            updateEmptyViewVisibility();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
        }

        @Override
        public void onItemRangeInserted(int positionStart,
                                        int itemCount) {
            // Example: checked {2, 5, 8}, inserting 2 items at 3 gives {2, 7, 10}. An item exactly
            // at the insertion point moves as well.
            final HashMap<Integer, Long> oldCheckedIdMap = checkedIdMap;

            checkedIdMap = new HashMap<>(0);

            for (int oldKey : oldCheckedIdMap.keySet()) {
                if (oldKey >= positionStart) {
                    // Items at or after the insertion point shift up.
                    checkedIdMap.put(oldKey + itemCount, getAdapter().getItemId(oldKey + itemCount));
                } else {
                    checkedIdMap.put(oldKey, getAdapter().getItemId(oldKey));
                }
            }

            updateEmptyViewVisibility();
        }

        @Override
        public void onItemRangeRemoved(int positionStart,
                                       int itemCount) {
            removeCheckedRange(positionStart, itemCount, true);
        }

    }

    /**
     * Static and shared by all instances; each construction reloads it.
     */
    private static long[] vibrationPattern;
    private static int vibrationPatternResId = AttrIds.vibrationPattern;

    /**
     * The drawable used to draw the selector
     */
    private Drawable selector;

    /**
     * true if and only if the selector should be drawn on top of the children; false otherwise
     */
    private boolean drawSelectorOnTop;

    /**
     * The view the selector is currently drawn for
     */
    private View pressedView;
    private View emptyView;

    /**
     * The item view under the last down event.
     */
    private View touchedItemView;
    /**
     * Maps adapter position to the item id of each checked item. Keys are shifted by
     * CheckStateObserver as items move.
     */
    private HashMap<Integer, Long> checkedIdMap;
    MultiChoiceCallback multiChoiceCallback;

    /**
     * The inline action mode used for multi-selection
     */
    private StyledAppBarItem actionMode;
    private RecyclerView.AdapterDataObserver dataObserver;

    /**
     * Set when a long press was handled; further events of the gesture are consumed.
     */
    private boolean longPressTriggered;
    private Vibrator vibrator;
    private ViewGroup toolbar;
    private OnKeyShortcutListener onKeyShortcutListener;

    // The saved state isn't always restored right away, so it is kept here
    private HashMap<Integer, Long> savedCheckedIdMap;
    private boolean dividersEnabled;
    private int dividerMargin;
    private int thinDividerColor;
    private int thickDividerColor;
    private int footerPadding;
    private boolean stickyHeadersEnabled;
    private DividerDecoration dividerDecoration;
    private StickyHeaderDecoration stickyHeaderDecoration;
    private GestureDetector tapDetector;
    private GestureDetector longPressDetector;
    private ScaleGestureDetector scaleDetector;

    /**
     * The RecyclerView managed by this view
     */
    BBRecyclerView recyclerView;
    private ItemGestureListener itemGestureListener;

    /**
     * true if the header should be counted as a row item for accessibility
     */
    private boolean headerIsRowItem = false;
    private long lastDownTime = 0L;
    private long lastEventTime = 0L;
    private int savedChoiceMode = AbsListView.CHOICE_MODE_NONE;
    /**
     * -1 means no open-ended range from setItemsCheckedFrom is shown.
     */
    private int selectionStartPosition = -1;
    private boolean scaleSelecting = false;
    private int selectorTargetViewId = View.NO_ID;
    private int touchSlop = 0;

    /**
     * The last down event, used to measure movement against the touch slop.
     */
    MotionEvent downEvent = null;
    private int emptyViewId = View.NO_ID;
    private int choiceMode = AbsListView.CHOICE_MODE_NONE;

    public BBListView(Context c, AttributeSet attrs) {
        super(c, attrs);
        initialize(c, attrs, 0, 0);
    }

    /**
     * Returns false for a null map, no adapter or an empty adapter. A pending saved map then waits
     * for a later onChanged.
     */
    private boolean canRestoreCheckStates(HashMap<Integer, Long> checkStateIdMap) {
        if (checkStateIdMap == null) {
            Log.d("BBListView", "checkStateIdMap is null");
            return false;
        }

        RecyclerView.Adapter adapter = getAdapter();

        if (adapter == null) {
            Log.w("BBListView", "Adapter not set, selections not restored.");
            return false;
        }

        if (adapter.getItemCount() <= 0) {
            Log.w("BBListView", "Adapter not ready, selections not restored.");
            return false;
        }

        return true;
    }

    private void updateEmptyViewVisibility() {
        // INVISIBLE rather than GONE, so both views keep their layout space.
        if (getAdapter() != null && getAdapter().getItemCount() >= 1) {
            if (emptyView != null) {
                emptyView.setVisibility(View.INVISIBLE);
            }

            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.INVISIBLE);

            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resolved lazily because the empty view may be a child added after construction. Once set, it
     * is not looked up again.
     */
    private void updateEmptyViewFromId() {
        if (emptyView == null) {
            if (emptyViewId != NO_ID) {
                setEmptyView(findViewById(emptyViewId));
            }
        }
    }

    /**
     * Valid range is 0 to maxSize - 1.
     */
    private void checkBounds(int i, String name, int maxSize) {
        if (i < 0) {
            throw new IllegalArgumentException(name + " out of bounds.");
        }

        if (i >= maxSize) {
            throw new IllegalArgumentException(name + " out of bounds.");
        }
    }

    /**
     * In the notifying branch the map is emptied before the loop, so every callback already sees a
     * checked count of zero.
     */
    private void clearCheckedStates(boolean notifyListeners) {
        if (notifyListeners && actionMode != null) {
            HashMap<Integer, Long> oldCheckedIdMap = checkedIdMap;

            checkedIdMap = new HashMap<>(0);

            for (int key : oldCheckedIdMap.keySet()) {
                multiChoiceCallback.onItemStateChanged(actionMode,
                        key, oldCheckedIdMap.get(key), false);
            }
        } else {
            checkedIdMap.clear();
        }

        // Ends any open range from setItemsCheckedFrom.
        selectionStartPosition = -1;

        refreshChildrenChecked(true);
    }

    /**
     * Creates a default selector drawable that will be used if an application does
     * not specify its own selector drawable.
     *
     * @return a new selector drawable instance
     */
    private Drawable createDefaultSelector() {
        final TypedValue value = new TypedValue();
        getContext().getTheme().resolveAttribute(
                android.R.attr.selectableItemBackground,
                value, true);

        Drawable drawable = getContext().getTheme()
                .getDrawable(value.resourceId);

        if (drawable == null) {
            throw new IllegalStateException(
                        "Failure to obtain required system resource: " +
                                "android.R.attr.selectableItemBackground");
        }

        return drawable;
    }

    /**
     * Returns the position of a particular id if found, -1 otherwise.
     *
     * @param id the id to look up
     * @return the position of the id in the adapter, or -1 if not found
     */
    private int findPositionForId(long id) {
        SelectableAdapter adapter = getAdapter();

        if (adapter == null) {
            return -1;
        }

        int amount = adapter.getItemCount();

        for (int i = 0; i < amount; i++) {
            if (id == adapter.getItemId(i)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Updates the selector state for a touch event.
     */
    private void handleSelectorTouch(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A copy is kept because the framework may recycle the event after dispatch. Moves are
            // measured against it.
            downEvent = MotionEvent.obtain(e);
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            downEvent = null;
        }

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                touchedItemView = recyclerView.findChildViewUnder(e.getX(), e.getY());

                if (touchedItemView != null && selector != null) {
                    RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                    // The selector is not shown on headers.
                    if (getAdapter() != null && getAdapter().isViewTypeSelectable(lm.getItemViewType(touchedItemView))) {
                        selector.setHotspot(e.getX(), e.getY());

                        View viewToSelect = touchedItemView;

                        // If the item has the custom selector target, show the pressed state
                        // on it instead.
                        if (selectorTargetViewId != View.NO_ID) {
                            View target = viewToSelect.findViewById(selectorTargetViewId);

                            if (target != null) {
                                viewToSelect = target;
                            }
                        }

                        setPressedView(viewToSelect);
                        updateSelectorBounds();
                    }
                }

                break;
            }

            // A second finger starts a pinch, so the press highlight is cancelled.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (isSelectorPressed()) {
                    cancelPressedState();
                }

                break;

            case MotionEvent.ACTION_UP: {
                touchedItemView = null;

                if (isSelectorPressed()) {
                    clearPressedState();
                }

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (isMovedBeyondSlop(e)) {
                    if (isSelectorPressed()) {
                        cancelPressedState();
                    }
                }

                break;
            }

            case MotionEvent.ACTION_CANCEL:
                if (isSelectorPressed()) {
                    cancelPressedState();
                }

                break;
        }
    }

    private boolean hasSavedCheckedIds() {
        return savedChoiceMode != AbsListView.CHOICE_MODE_NONE && savedCheckedIdMap != null;
    }

    private void clearPressedState() {
        if (selector == null) {
            throw new IllegalStateException("Using uninitialized selector drawable");
        }

        setPressed(false);
        pressedView = null;
    }

    private void initialize(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        dividersEnabled = getResources().getBoolean(BoolIds.dividersEnabled);
        stickyHeadersEnabled = getResources().getBoolean(BoolIds.stickyHeadersEnabled);
        choiceMode = AbsListView.CHOICE_MODE_NONE;
        dividerMargin = getResources().getDimensionPixelSize(DimenIds.listItemInset);
        thinDividerColor = ContextCompat.getColor(context, ColorIds.dividerColor);
        thickDividerColor = ContextCompat.getColor(context, ColorIds.accentColor);
        // Half the system slop, so a pressed row loses its highlight after less movement than a
        // scroll needs. Example: a system slop of 16 px gives 8.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() / 2;

        if (attrs != null) {
            TypedArray attrArray = context.obtainStyledAttributes(attrs,
                    StyleableResources.styleable, defStyleAttr, defStyleRes);

            if (attrArray != null) {
                dividersEnabled = attrArray.getBoolean(StyleableResources.dividersEnabled, dividersEnabled);
                stickyHeadersEnabled = attrArray.getBoolean(StyleableResources.stickyHeadersEnabled,
                        stickyHeadersEnabled);
                choiceMode = attrArray.getInteger(StyleableResources.choiceMode, AbsListView.CHOICE_MODE_NONE);
                selector = attrArray.getDrawable(StyleableResources.listSelector);
                drawSelectorOnTop = attrArray.getBoolean(StyleableResources.drawSelectorOnTop, false);
                emptyViewId = attrArray.getResourceId(StyleableResources.emptyView, View.NO_ID);
                dividerMargin = attrArray.getDimensionPixelSize(StyleableResources.dividerMargin,
                        dividerMargin);
                footerPadding = attrArray.getDimensionPixelSize(StyleableResources.footerPadding, 0);
                selectorTargetViewId = attrArray.getResourceId(StyleableResources.selectorTargetViewId, View.NO_ID);
                attrArray.recycle();
            }
        }

        if (selector == null) {
            selector = createDefaultSelector();
        }

        updateSelectorState();

        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A release after a handled long press must not also toggle or tap the item.
                if (longPressTriggered) {
                    return true;
                }

                View view = recyclerView.findChildViewUnder(e.getX(), e.getY());

                if (view == null) {
                    return false;
                }

                int position = recyclerView.getChildAdapterPosition(view);

                if (position == RecyclerView.NO_POSITION) {
                    return false;
                }

                // In an active choice mode the tap toggles the check and is consumed. Otherwise
                // setItemChecked returns false and the tap goes to the item listener.
                if (setItemChecked(position, !isItemChecked(position))) {
                    return true;
                }

                if (itemGestureListener != null) {
                    ItemViewHolder holder = (ItemViewHolder) recyclerView.getChildViewHolder(view);

                    if (holder != null) {
                        return itemGestureListener.onItemTapped(recyclerView.getChildAdapterPosition(view), holder);
                    }
                }

                return false;
            }
        });
        // Double-tap detection is off so single taps are reported on release without delay. Long
        // presses come from the separate detector.
        tapDetector.setOnDoubleTapListener(null);
        tapDetector.setIsLongpressEnabled(false);

        longPressDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                lastDownTime = SystemClock.uptimeMillis();
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (getAdapter() == null) {
                    return;
                }

                long elapsed = lastEventTime - lastDownTime;

                // A long press is ignored when the time between the last down and the last event
                // set through setLastEventTime is between 0 and 500 ms, exclusive. Example: down
                // at 1000, event at 1300 gives 300, so it is ignored.
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN && elapsed < 500L && elapsed > 0L) {
                    return;
                }

                // The row comes from the view under the original down, not from where the press is
                // reported.
                int position = recyclerView.getChildAdapterPosition(touchedItemView);

                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                boolean handled = false;

                if (choiceMode == AbsListView.CHOICE_MODE_MULTIPLE_MODAL
                        && getAdapter().isItemSelectable(position)) {
                    // When an action mode is already active, the press is neither marked handled
                    // nor passed to the item listener.
                    if (actionMode != null) {
                        return;
                    }

                    actionMode = startInlineActionMode(multiChoiceCallback);

                    // Without a toolbar no action mode starts and the item stays unchecked, yet
                    // the press still counts as handled and may vibrate.
                    if (actionMode != null) {
                        setItemChecked(position, !isItemChecked(position));
                    }

                    // Vibrating can throw SecurityException when the app lacks the vibrate
                    // permission.
                    if (vibrator != null && vibrator.hasVibrator()) {
                        try {
                            vibrate(context);
                        } catch (SecurityException ex) {
                            Log.d("View", "Vibrator not available");
                        }
                    }

                    handled = true;
                }

                if (!handled && itemGestureListener != null) {
                    View view = recyclerView.findChildViewUnder(e.getX(), e.getY());

                    if (view != null) {
                        ItemViewHolder holder = (ItemViewHolder) recyclerView.getChildViewHolder(view);

                        if (holder != null) {
                            handled = itemGestureListener.onItemLongPressed(position, holder);
                        }
                    }
                }

                // Marks the gesture so later events are consumed and the tap on release is
                // suppressed.
                if (handled) {
                    longPressTriggered = true;

                    if (isSelectorPressed()) {
                        clearPressedState();
                    }
                }
            }
        });
        longPressDetector.setIsLongpressEnabled(true);
        longPressDetector.setOnDoubleTapListener(null);

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        multiChoiceCallback = new MultiChoiceCallback();
        checkedIdMap = new HashMap<>(0);
        dataObserver = new CheckStateObserver();

        BBRecyclerView.Callbacks touchListener = new BBRecyclerView.Callbacks() {
            /**
             * Sends the event to the gesture detectors and updates the
             * selector state.
             */
            @Override
            public boolean handleTouchEvent(MotionEvent e) {
                // Touchpad events are passed through untouched, and no flags are reset for them.
                if (e.getSource() == InputDevice.SOURCE_TOUCHPAD) {
                    return false;
                }

                // The scale detector is fed only while more than one pointer is down.
                if (e.getPointerCount() > 1) {
                    scaleDetector.onTouchEvent(e);
                }

                handleSelectorTouch(e);

                final int actionMasked = e.getActionMasked();
                // True for DOWN, UP and CANCEL, the gesture boundaries. The flags are reset only
                // after this event has been evaluated, at the end of the method.
                final boolean cancelled = (actionMasked == MotionEvent.ACTION_DOWN ||
                        actionMasked == MotionEvent.ACTION_UP ||
                        actionMasked == MotionEvent.ACTION_CANCEL);

                // After a handled long press, the remaining mid-gesture events are consumed
                // without reaching either detector.
                boolean handled = longPressTriggered && !cancelled;

                if (!handled) {
                    // The long press detector sees events first. Its onDown returns false, so the
                    // tap detector still receives the DOWN.
                    handled = longPressDetector.onTouchEvent(e);
                }

                if (!handled) {
                    handled = tapDetector.onTouchEvent(e);
                }

                SelectableAdapter adapter = getAdapter();

                // Pinch consumption applies only when the adapter has a scale listener. Once a
                // scale has started, every event up to the next boundary is consumed.
                if (adapter != null && adapter.hasScaleListener()) {
                    if (!handled && scaleDetector.isInProgress()) {
                        handled = true;
                        scaleSelecting = true;
                    }

                    if (!handled && scaleSelecting && !cancelled) {
                        handled = true;
                    }

                    if (!handled && e.getActionMasked() == MotionEvent.ACTION_MOVE
                            && e.getPointerCount() > 1) {
                        handled = true;
                    }
                }

                if (cancelled) {
                    longPressTriggered = false;
                    scaleSelecting = false;
                }

                return handled;
            }

            @Override
            public void onChildFocused(View child, View focused) {
                if (stickyHeadersEnabled && stickyHeaderDecoration != null) {
                    RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();

                    if (lm instanceof LinearLayoutManager) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) lm;

                        final int idx = recyclerView.getChildAdapterPosition(child);

                        View headerView = stickyHeaderDecoration.getHeaderView();
                        // Example: a 48 px sticky header and a child top of 20 scrolls the child
                        // to 48. A child overflowing a visible height of 800 with height 100 is
                        // placed at offset 700.
                        int sibPosition = ((headerView != null) ? headerView.getMeasuredHeight() : 0);

                        Rect visibleRect = new Rect();
                        recyclerView.getLocalVisibleRect(visibleRect);

                        // Keep the focused child out from under the sticky header
                        // and inside the visible area.
                        if (child.getTop() < sibPosition) {
                            layoutManager.scrollToPositionWithOffset(idx, sibPosition);
                        } else if (child.getBottom() > visibleRect.height()) {
                            int diff = visibleRect.height() - child.getMeasuredHeight();

                            layoutManager.scrollToPositionWithOffset(idx, diff);
                        }
                    }
                }
            }

            @Override
            public boolean interceptTouchEvent(MotionEvent e) {
                boolean handled = handleTouchEvent(e);

                if (handled) {
                    return true;
                }

                // Selection modes consume the touch stream.
                if (choiceMode == AbsListView.CHOICE_MODE_SINGLE
                        || choiceMode == AbsListView.CHOICE_MODE_MULTIPLE
                        || (choiceMode == AbsListView.CHOICE_MODE_MULTIPLE_MODAL && actionMode != null)) {
                    // In these modes the RecyclerView intercepts every event, so row views receive
                    // no touches. Taps reach rows only through the tap detector checking items.
                    return true;
                }

                return handled;
            }

            @Override
            public void onLayoutCompleted() {
                // Newly bound or recycled rows get their checked state without animation.
                refreshChildrenChecked(false);
            }
        };

        if (isVerticalScrollBarEnabled()) {
            recyclerView = (BBRecyclerView) ((LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(LayoutIds.stickyHeaderLayout, null);
        } else {
            // Without the scrollbar, a plain BBRecyclerView is used
            recyclerView = new BBRecyclerView(context);
        }

        recyclerView.setCallbacks(touchListener);

        // A generated id differs between constructions, which is why it is saved and restored with
        // the instance state.
        recyclerView.setId(View.generateViewId());
        recyclerView.setLayoutManager(new AccessibleLayoutManager(context));
        // Keeps every pointer of a pinch in one event stream instead of splitting them across
        // rows.
        recyclerView.setMotionEventSplittingEnabled(false);
        recyclerView.setNestedScrollingEnabled(isNestedScrollingEnabled());
        recyclerView.setOverScrollMode(getOverScrollMode());

        updateDecorations();

        // Bottom padding with clipToPadding off lets the last rows scroll into the footer area and
        // still draw there.
        recyclerView.setPadding(0, 0, 0, footerPadding);
        recyclerView.setClipToPadding(false);

        // Calls super directly so the addView overrides do not try to resolve the empty view
        // during construction.
        super.addView(recyclerView, new MarginLayoutParams(
                MarginLayoutParams.MATCH_PARENT,
                MarginLayoutParams.MATCH_PARENT));

        updateEmptyViewVisibility();

        // The layout editor preview skips the vibrator service and pattern loading.
        if (!isInEditMode()) {
            loadVibrationPattern(context);
        }
    }

    /**
     * Loads the long press vibration pattern.
     *
     * @param c our context
     */
    private void loadVibrationPattern(Context c) {
        vibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);

        int[] intArray = getResources().getIntArray(vibrationPatternResId);

        // VibrationEffect.createWaveform takes longs, so the int resource array is widened.
        vibrationPattern = new long[intArray.length];

        for (int i = 0; i < intArray.length; i++) {
            vibrationPattern[i] = intArray[i];
        }
    }

    private boolean isMovedBeyondSlop(MotionEvent e) {
        if (downEvent == null && e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            throw new IllegalStateException("Expected ACTION_DOWN before ACTION_MOVE");
        }

        float dx = e.getX() - downEvent.getX();
        float dy = e.getY() - downEvent.getY();

        // Euclidean distance truncated to int. Example: dx 6, dy 8 gives 10, which exceeds a slop
        // of 8.
        return Math.abs((int) Math.sqrt(dx * dx + dy * dy)) > touchSlop;
    }

    private void cancelPressedState() {
        if (selector == null) {
            throw new IllegalStateException("Using uninitialized selector drawable");
        }

        setPressed(false);
        selector.setVisible(false, false);
        pressedView = null;
    }

    private boolean isViewActivated(View view) {
        return view != null && view.isActivated();
    }

    private void restoreCheckedState(int choiceMode, HashMap<Integer, Long> checkStateIdMap) {
        // Sets the mode directly without clearing checks. A modal mode with saved items restarts
        // the action mode so restored checks are reported to its listener.
        this.choiceMode = choiceMode;

        if (checkStateIdMap != null && !checkStateIdMap.isEmpty()
                && this.choiceMode == AbsListView.CHOICE_MODE_MULTIPLE_MODAL
                && canRestoreCheckStates(checkStateIdMap)) {
            if (actionMode != null) {
                Log.w("BBListView", "Bundle loaded while already in action mode.");
            }

            actionMode = startInlineActionMode(multiChoiceCallback);
        }

        restoreCheckStates(checkStateIdMap, true);
    }

    private void updateSelectorState() {
        if (selector != null) {
            selector.setCallback(this);
            selector.setState(getDrawableState());
        }
    }

    private void saveCheckedState(Bundle bundle) {
        // Saving drops any pending restored state that was never applied.
        savedChoiceMode = AbsListView.CHOICE_MODE_NONE;
        savedCheckedIdMap = null;

        // These keys must match those read in onRestoreInstanceState.
        bundle.putInt("mChoiceMode", choiceMode);

        if (checkedIdMap != null) {
            bundle.putSerializable("mCheckStateIdMap", checkedIdMap);
        }
    }

    /**
     * Used to determine whether the selector is currently pressed.
     *
     * @return true if the current view selector is being pressed, false otherwise
     */
    private boolean isSelectorPressed() {
        return selector != null && isPressed();
    }

    /**
     * Returns true only when the checked state actually changed. Nothing changes without an
     * adapter, on a non-selectable item, in CHOICE_MODE_NONE, or in modal mode without an active
     * action mode. Positions are not bounds-checked here.
     */
    private boolean setItemCheckedInternal(int position, boolean checked) {
        SelectableAdapter adapter = getAdapter();

        if (adapter == null) {
            return false;
        }

        if (!adapter.isItemSelectable(position)) {
            return false;
        }

        if ((checkedIdMap.get(position) != null) == checked) {
            return false;
        }

        // Single choice clears every other check. Unchecking the one checked item therefore leaves
        // the map empty.
        if (choiceMode == AbsListView.CHOICE_MODE_SINGLE) {
            checkedIdMap.clear();

            if (checked) {
                checkedIdMap.put(position, adapter.getItemId(position));
            }

            return true;
        }

        if (choiceMode == AbsListView.CHOICE_MODE_MULTIPLE) {
            if (checked) {
                checkedIdMap.put(position, adapter.getItemId(position));
            } else {
                checkedIdMap.remove(position);
            }

            return true;
        }

        if (choiceMode == AbsListView.CHOICE_MODE_MULTIPLE_MODAL && actionMode != null) {
            if (checked) {
                checkedIdMap.put(position, adapter.getItemId(position));
            } else {
                checkedIdMap.remove(position);
            }

            multiChoiceCallback.onItemStateChanged(actionMode, position,
                    adapter.getItemId(position), checked);
            return true;
        }

        return false;
    }

    private void setPressedView(View view) {
        if (selector == null) {
            throw new IllegalStateException("Using uninitialized selector drawable");
        }

        pressedView = view;

        if (!selector.isVisible()) {
            selector.setVisible(true, true);
        }

        setPressed(true);
    }

    /**
     * Tells a row which of its neighbouring rows are activated, optionally
     * updating the activated neighbours as well.
     */
    private void updateRowConnections(int index, boolean checked, View view, boolean updateNeighbours) {
        if (view instanceof RowEdgeListener) {
            View previous = null;
            View next;
            boolean nextActivated;
            boolean previousActivated;

            // index is a child index, not an adapter position. The first child has no previous row
            // and the last has no next. A lone child takes the first branch with a null next.
            if (index == 0) {
                next = recyclerView.getChildAt(index + 1);
                nextActivated = isViewActivated(next);
                previousActivated = false;
            } else if (index == recyclerView.getChildCount() - 1) {
                previous = recyclerView.getChildAt(index - 1);
                previousActivated = isViewActivated(previous);
                nextActivated = false;
                next = null;
            } else {
                previous = recyclerView.getChildAt(index - 1);
                previousActivated = isViewActivated(previous);
                next = recyclerView.getChildAt(index + 1);
                nextActivated = isViewActivated(next);
            }

            // Neighbours are only updated when activated and without recursing further, so
            // recursion is at most one level deep.
            if (updateNeighbours) {
                if (previousActivated) {
                    updateRowConnections(index - 1, true, previous, false);
                }

                if (nextActivated) {
                    updateRowConnections(index + 1, true, next, false);
                }
            }

            ((RowEdgeListener) view).setEdges(checked, previousActivated, nextActivated);
        }
    }

    /**
     * Restores check states from the IDs map. An ID at its stored position is
     * kept; otherwise its position is looked up in the adapter.
     *
     * @param checkStateIdMap     the map that stores the positions and IDs of the checked items
     * @param dispatchListener  whether to notify the action mode listener
     */
    private void restoreCheckStates(HashMap<Integer, Long>
                                            checkStateIdMap, boolean dispatchListener) {
        // Rules per entry: an id of -1 is dropped. An id still at its stored position is kept. Any
        // other id is looked up by scanning the adapter. An id not found is kept at its old key
        // only when dispatching, as in a restore from saved state; otherwise it is reported
        // unchecked and dropped.
        if (!canRestoreCheckStates(checkStateIdMap)) {
            return;
        }

        checkedIdMap = new HashMap<>(0);

        for (Map.Entry<Integer, Long> entry : checkStateIdMap.entrySet()) {
            int key = entry.getKey();
            long id = entry.getValue();

            // Items stored with an ID of -1 are dropped.
            boolean needsLookup = true;

            if (id != -1) {
                if (key < getAdapter().getItemCount() && id == getAdapter().getItemId(key)) {
                    // The ID is still at its stored position.
                    checkedIdMap.put(key, id);

                    if (dispatchListener && actionMode != null) {
                        multiChoiceCallback.onItemStateChanged(actionMode, key,
                                id, true);
                    }

                    needsLookup = false;
                }
            } else {
                needsLookup = false;
            }

            if (needsLookup) {
                int computedPosition = findPositionForId(id);

                if (computedPosition >= 0) {
                    checkedIdMap.put(computedPosition, id);

                    if (dispatchListener && actionMode != null) {
                        multiChoiceCallback.onItemStateChanged(actionMode,
                                computedPosition, id, true);
                    }
                } else if (dispatchListener) {
                    // The ID was not found; keep it at its stored position.
                    checkedIdMap.put(key, id);

                    if (actionMode != null) {
                        multiChoiceCallback.onItemStateChanged(actionMode, key,
                                id, true);
                    }
                } else {
                    if (actionMode != null) {
                        multiChoiceCallback.onItemStateChanged(actionMode, key,
                                id, false);
                    }
                }
            }
        }

        // Once any restore has run, the pending saved state is discarded, so it is applied at most
        // once.
        if (hasSavedCheckedIds()) {
            savedChoiceMode = AbsListView.CHOICE_MODE_NONE;
            savedCheckedIdMap = null;
        }
    }

    /**
     * Updates the checked/activated state of the visible children.
     *
     * @param animate      false to jump drawables to their current state and
     *                     always update row connections
     */
    private void refreshChildrenChecked(boolean animate) {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            final View child = recyclerView.getChildAt(i);

            if (child != null) {
                boolean isChecked;
                final int position = recyclerView.getChildAdapterPosition(child);

                if (position != RecyclerView.NO_POSITION) {
                    // Every position at or after selectionStartPosition is shown checked whether
                    // or not it is in the map. Example: with a start of 5, position 7 is drawn
                    // checked.
                    boolean isSelectionIndex = (selectionStartPosition >= 0)
                            && (position >= selectionStartPosition);

                    isChecked = (checkedIdMap.get(position) != null) | isSelectionIndex;
                } else {
                    isChecked = false;
                }

                boolean childReplaced;

                // Checkable rows use setChecked; other rows use the activated state. childReplaced
                // records only whether the activated state changed.
                if (child instanceof Checkable) {
                    Checkable checkable = (Checkable) child;

                    if (checkable.isChecked() != isChecked) {
                        checkable.setChecked(isChecked);
                    }

                    childReplaced = false;
                } else if (getContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.HONEYCOMB
                        && child.isActivated() != isChecked) {
                    child.setActivated(isChecked);
                    childReplaced = true;
                } else {
                    childReplaced = false;
                }

                // Non-animated refreshes run after layout, where recycled views may carry stale
                // state. They always redo row edges.
                if (!animate) {
                    child.jumpDrawablesToCurrentState();
                }

                if (!animate || childReplaced) {
                    updateRowConnections(i, isChecked, child, true);
                }
            }
        }
    }

    private void swapAdapterObservers(SelectableAdapter adapter,
                                      SelectableAdapter oldAdapter) {
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(dataObserver);
        }

        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
    }

    private void updateDecorations() {
        boolean stickyHeadersNeedUpdate = false;
        boolean dividersDecorationNeedUpdate = false;

        if (stickyHeaderDecoration != null) {
            // The sticky header decoration takes the divider flag at construction, so it is
            // rebuilt when that flag changes.
            stickyHeadersNeedUpdate = dividersEnabled != stickyHeaderDecoration.isDividerEnabled();

            recyclerView.removeItemDecoration(stickyHeaderDecoration);
        }

        if (dividerDecoration != null) {
            dividersDecorationNeedUpdate = dividerMargin != dividerDecoration.getInset() ||
                    thinDividerColor != dividerDecoration.getColor() ||
                    thickDividerColor != dividerDecoration.getHighlightColor();

            recyclerView.removeItemDecoration(dividerDecoration);
        }

        // Both decorations were removed above. They are rebuilt only when disabled or out of date,
        // then re-added.
        if ((!stickyHeadersEnabled && stickyHeaderDecoration != null) ||
                stickyHeadersNeedUpdate) {
            stickyHeaderDecoration = null;
        }

        if ((!dividersEnabled && dividerDecoration != null) ||
                dividersDecorationNeedUpdate) {
            dividerDecoration = null;
        }

        if (dividersEnabled && dividerDecoration == null) {
            dividerDecoration = new DividerDecoration(getResources(), dividerMargin,
                    thinDividerColor, thickDividerColor);
        }

        if (stickyHeadersEnabled && stickyHeaderDecoration == null) {
            stickyHeaderDecoration = new StickyHeaderDecoration(getResources(), dividersEnabled);
        }

        // Dividers are added first so they are drawn under the headers
        if (dividerDecoration != null) recyclerView.addItemDecoration(dividerDecoration);

        if (stickyHeaderDecoration != null) recyclerView.addItemDecoration(stickyHeaderDecoration);
    }

    /**
     * Update the bounds for the selector drawable
     */
    private void updateSelectorBounds() {
        if (selector != null && pressedView != null) {
            Rect rect = new Rect();

            pressedView.getDrawingRect(rect);

            // The bounds are relative to the RecyclerView, which fills this view.
            recyclerView.offsetDescendantRectToMyCoords(pressedView, rect);

            selector.setBounds(rect);
        }
    }

    private void vibrate(Context context) {
        // Respects the system haptic setting, treating a missing value as enabled. -1 plays the
        // waveform once without repeating.
        if (Settings.System.getInt(context.getContentResolver(), "haptic_feedback_enabled", 1) != 0) {
            vibrator.vibrate(VibrationEffect.createWaveform(vibrationPattern, -1));
        }
    }

    /**
     * Bounces the list upwards, used when the end of the list is already reached.
     */
    void animatePageUp() {
        recyclerView.startAnimation(createPageAnimation(true));
    }

    /**
     * Bounces the list downwards, used when the top of the list is already reached.
     */
    void animatePageDown() {
        recyclerView.startAnimation(createPageAnimation(false));
    }

    /**
     * Creates the vertical bounce animation.
     *
     * @param reverse whether to move upwards
     */
    Animation createPageAnimation(boolean reverse) {
        float exactInset = getResources().getDimension(DimenIds.headerPadding);
        float displacement = reverse ? -exactInset : exactInset;

        Animation animation = new TranslateAnimation(0.0F, 0.0F,
                0.0F, displacement);

        // One reverse repeat returns the list to rest: 150 ms out and 150 ms back.
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setInterpolator(getContext(), android.R.anim.decelerate_interpolator);
        animation.setDuration(150L);

        return animation;
    }

    /**
     * Sets the time of the last event, used to filter out long presses.
     *
     * @param eventTime the time of the event.
     */
    public void setLastEventTime(long eventTime) {
        this.lastEventTime = eventTime;
    }

    @Override
    public void addView(View view) {
        super.addView(view);
        // A newly added child may be the view named by the emptyView attribute.
        updateEmptyViewFromId();
    }

    /**
     * Returns whether the item at the given position is checked.
     *
     * @param position the adapter position
     * @return whether or not the item is checked
     */
    public boolean isItemChecked(int position) {
        return checkedIdMap.get(position) != null;
    }

    @Override
    public int computeVerticalScrollExtent() {
        return recyclerView.computeVerticalScrollExtent();
    }

    @Override
    public int computeVerticalScrollRange() {
        return recyclerView.computeVerticalScrollRange();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The draw order decides whether the selector overlays the rows or sits beneath them.
        if (drawSelectorOnTop) {
            super.dispatchDraw(canvas);
        }

        if (selector != null) {
            selector.draw(canvas);
        }

        if (!drawSelectorOnTop) {
            super.dispatchDraw(canvas);
        }
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        final int childHeight = recyclerView.getHeight();
        // The four navigation keys always count as processed, even when they only bounce.
        boolean processed = true;

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_PAGE_UP:
                if (recyclerView.isScrolledToTop()) {
                    animatePageDown();
                } else {
                    scrollByPixels(-childHeight);
                }
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                if (recyclerView.isScrolledToEnd()) {
                    animatePageUp();
                } else {
                    scrollByPixels(childHeight);
                }
                break;
            case KeyEvent.KEYCODE_MOVE_HOME:
                if (recyclerView.isScrolledToTop()) {
                    animatePageDown();
                } else {
                    scrollToItem(0);
                }
                break;
            case KeyEvent.KEYCODE_MOVE_END:
                if (getAdapter() != null) {
                    if (recyclerView.isScrolledToEnd()) {
                        animatePageUp();
                    } else {
                        scrollToItem(recyclerView.getAdapter().getItemCount() - 1);
                    }
                }
                break;
            default:
                processed = super.dispatchKeyShortcutEvent(event);
        }

        // The listener is told of every shortcut event, including ones this method handled.
        if (onKeyShortcutListener != null) {
            onKeyShortcutListener.onKeyShortcut(event);
        }

        return processed;
    }

    @Override
    protected void drawableStateChanged() {
        // The selector mirrors this view's pressed state, which setPressedView sets on the list
        // rather than on the row.
        if (selector != null) {
            selector.setState(getDrawableState());
        }

        super.drawableStateChanged();
    }

    public void scrollToItem(int position) {
        recyclerView.scrollToPosition(position);
    }

    /**
     * Returns the adapter assigned to the {@link RecyclerView}.
     *
     * @return the {@link SelectableAdapter} attached to the list
     */
    public SelectableAdapter getAdapter() {
        return (SelectableAdapter) recyclerView.getAdapter();
    }

    /**
     * Gets the number of checked items.
     *
     * @return the number of items that are currently checked
     */
    public int getCheckedItemCount() {
        return checkedIdMap.size();
    }

    /**
     * Gets the IDs of the checked items.
     *
     * @return {@code long[]} of checked ids
     */
    public long[] getCheckedItemIds() {
        long[] ids = new long[checkedIdMap.size()];
        int i = 0;

        // The order follows HashMap iteration, not adapter position.
        for (long id : checkedIdMap.values()) {
            ids[i++] = id;
        }

        return ids;
    }

    /**
     * Gets the checked item's position in single choice mode.
     *
     * @return the position of the checked item, or -1
     */
    public int getCheckedItemPosition() {
        if (choiceMode != AbsListView.CHOICE_MODE_SINGLE ||
                checkedIdMap.size() != 1) {
            return RecyclerView.NO_POSITION;
        }

        for (int position : checkedIdMap.keySet()) {
            return position;
        }

        // Should never occur
        return RecyclerView.NO_POSITION;
    }

    /**
     * Gets the positions of the checked items.
     *
     * @return {@code SparseBooleanArray} mapping positions to their checked states
     */
    public SparseBooleanArray getCheckedItemPositions() {
        SparseBooleanArray sparseBooleanArray = new SparseBooleanArray(checkedIdMap.size());

        // In CHOICE_MODE_NONE the array is empty even if the map has entries.
        if (choiceMode != AbsListView.CHOICE_MODE_NONE) {
            for (int position : checkedIdMap.keySet()) {
                sparseBooleanArray.put(position, true);
            }
        }

        return sparseBooleanArray;
    }

    /**
     * Returns the current choice mode value for the BBListView
     *
     * @return the current choice mode
     */
    public int getChoiceMode() {
        return choiceMode;
    }

    /**
     * Returns the margin value applied to dividers.
     *
     * @return the margin value in pixels
     */
    public int getDividerMargin() {
        return dividerMargin;
    }

    /**
     * Returns current state of the dividers.
     *
     * @return true if dividers are enabled, false otherwise
     */
    public boolean getDividersEnabled() {
        return dividersEnabled;
    }

    public int getFooterPadding() {
        return footerPadding;
    }

    /**
     * Returns the selector {@link android.graphics.drawable.Drawable} that is used to draw the
     * selection in the list.
     *
     * @return The drawable used to display the selector
     */
    public Drawable getSelector() {
        return selector;
    }

    ShortcutManager2 getShortcutManager() {
        // Initializes the singleton on first use with the application context.
        ShortcutManager2 manager = ShortcutManager2.getInstance();

        if (manager == null) {
            ShortcutManager2.init(getContext().getApplicationContext());
            manager = ShortcutManager2.getInstance();
        }

        return manager;
    }

    /**
     * Returns current state of the sticky headers.
     *
     * @return true if sticky headers are enabled, false otherwise
     */
    public boolean getStickyHeadersEnabled() {
        return stickyHeadersEnabled;
    }

    public int getThickDividerColor() {
        return thickDividerColor;
    }

    public int getThinDividerColor() {
        return thinDividerColor;
    }

    public ViewGroup getToolbar() {
        return toolbar;
    }

    boolean setItemChecked(int position, boolean checked) {
        if (setItemCheckedInternal(position, checked)) {
            refreshChildrenChecked(true);
            return true;
        }

        return false;
    }

    /**
     * Sets the checked state of all items in the given range.
     *
     * @param start   the first position, inclusive
     * @param end     the last position, inclusive
     * @param checked the new checked state
     */
    public void setItemsChecked(int start, int end, boolean checked) {
        if (choiceMode == AbsListView.CHOICE_MODE_NONE) {
            return;
        }

        SelectableAdapter adapter = getAdapter();

        if (adapter == null) {
            return;
        }

        int count = adapter.getItemCount();

        // Both bounds are inclusive and must lie within the adapter. An empty adapter therefore
        // always throws.
        checkBounds(start, "Start position", count);
        checkBounds(end, "End position", count);

        if (start > end) {
            throw new IllegalArgumentException("Start position greater than end position.");
        }

        // Single choice applies only the end position. Example: 2..6 checks only 6.
        if (choiceMode == AbsListView.CHOICE_MODE_SINGLE) {
            start = end;
        }

        if (choiceMode == AbsListView.CHOICE_MODE_MULTIPLE_MODAL && actionMode == null && checked) {
            // Start the action mode if any item in the range can be selected.
            for (int position = start; position <= end; position++) {
                if (adapter.isItemSelectable(position)) {
                    // If the action mode cannot start, no item in the range changes.
                    if ((actionMode = startInlineActionMode(multiChoiceCallback)) == null) {
                        return;
                    }

                    break;
                }
            }
        }

        boolean changed = false;

        for (; start <= end; start++) {
            if (setItemCheckedInternal(start, checked)) {
                changed = true;
            }
        }

        // A single refresh after the whole range avoids refreshing once per item.
        if (changed) {
            refreshChildrenChecked(true);
        }
    }

    /**
     * Sets the checked state of all items from the given position to the end of the list.
     *
     * @param position the first position
     * @param checked  the new checked state
     */
    public void setItemsCheckedFrom(int position, boolean checked) {
        RecyclerView.Adapter adapter = getAdapter();

        if (adapter == null) {
            return;
        }

        setItemsChecked(position, adapter.getItemCount() - 1, checked);
        // Set after setItemsChecked, so its refresh used the previous start. The new range shows
        // on the next refresh.
        selectionStartPosition = position;
    }

    public void scrollByPixels(int pixels) {
        recyclerView.smoothScrollBy(0, pixels);
    }

    /**
     * Starts the inline action mode on the toolbar.
     *
     * @param listener the listener of the action mode
     * @return the {@link StyledAppBarItem} that was created, or null without a toolbar
     */
    public StyledAppBarItem startInlineActionMode(MultiChoiceModeListener listener) {
        StyledAppBarItem barItem;

        // Without a toolbar no bar item exists, and callers get null.
        if (toolbar == null) {
            Log.e("BBListView", "startInlineActionMode(): " +
                    "Can't start without Toolbar reference");

            barItem = null;
        } else {
            final StyledAppBarItem.Builder builder =
                    new StyledAppBarItem.Builder(toolbar, 0);

            builder.setListener(listener);

            barItem = builder.build();

            // Other toolbar types receive a built bar item that is never added to them.
            if (toolbar instanceof PIMToolbarCompat) {
                ((PIMToolbarCompat) toolbar).addItem(barItem);
            } else if (toolbar instanceof PIMToolbar) {
                ((PIMToolbar) toolbar).addItem(barItem);
            }
        }

        return barItem;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            recyclerView.setId(bundle.getInt("recyclerViewId"));

            Parcelable superState = bundle.getParcelable("state");

            // Kept pending until the adapter reports data, because items may not be loaded yet.
            savedChoiceMode = bundle.getInt("mChoiceMode");
            savedCheckedIdMap = (HashMap<Integer, Long>) bundle.getSerializable("mCheckStateIdMap");

            state = superState;
        }

        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();

        bundle.putParcelable("state", super.onSaveInstanceState());
        bundle.putInt("recyclerViewId", recyclerView.getId());

        saveCheckedState(bundle);

        return bundle;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // A child taking over the touch stream ends the row's pressed highlight.
        if (isSelectorPressed()) {
            cancelPressedState();
        }

        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    public void setAdapter(SelectableAdapter adapter) {
        // Must run before setAdapter so getAdapter still returns the old adapter to unregister.
        swapAdapterObservers(adapter, getAdapter());
        recyclerView.setAdapter(adapter);
        updateEmptyViewVisibility();
    }

    /**
     * Sets the choice mode, ending any active action mode and clearing the
     * checked items.
     */
    public void setChoiceMode(int choiceMode) {
        if (this.choiceMode == choiceMode) {
            return;
        }

        // The action mode is ended and nulled first, so clearCheckedStates below takes its silent
        // branch and reports no unchecks.
        BarItem currentActionMode = actionMode;

        if (currentActionMode != null) {
            currentActionMode.performAction();
            actionMode = null;
        }

        clearCheckedStates(true);

        this.choiceMode = choiceMode;
    }

    /**
     * Sets the divider margin. Both right and left sides are set
     * to the same value.
     *
     * @param dividerMargin margin to apply
     */
    public void setDividerMargin(int dividerMargin) {
        if (dividerMargin != this.dividerMargin) {
            this.dividerMargin = dividerMargin;
            updateDecorations();
        }
    }

    /**
     * Sets the enabled state of dividers.
     *
     * @param dividersEnabled the flag to enable dividers or not
     */
    public void setDividersEnabled(boolean dividersEnabled) {
        this.dividersEnabled = dividersEnabled;
        updateDecorations();
    }

    /**
     * Controls whether the selector is drawn on top of the children
     * of BBListView or below them.
     *
     * @param drawSelectorOnTop Whether the selector should be drawn on top of children or below
     */
    public void setDrawSelectorOnTop(boolean drawSelectorOnTop) {
        this.drawSelectorOnTop = drawSelectorOnTop;
    }

    public void setEmptyView(View view) {
        View lastEmptyView = emptyView;

        emptyView = view;

        if (view != null) {
            // The empty view consumes pinch gestures the same way the list does, so a scale action
            // works without rows.
            view.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {

                    if (e.getSource() == InputDevice.SOURCE_TOUCHPAD)
                        return false;

                    // Unlike the list handler, every event reaches the scale detector here.
                    scaleDetector.onTouchEvent(e);

                    final int actionMasked = e.getActionMasked();
                    final boolean cancelled =
                            (actionMasked == MotionEvent.ACTION_DOWN ||
                                    actionMasked == MotionEvent.ACTION_UP ||
                                    actionMasked == MotionEvent.ACTION_CANCEL);

                    boolean handled = false;

                    SelectableAdapter adapter = getAdapter();

                    if (adapter != null && adapter.hasScaleListener()) {
                        if (scaleDetector.isInProgress()) {
                            handled = true;
                            scaleSelecting = true;
                        }

                        if (!handled && scaleSelecting && !cancelled) {
                            handled = true;
                        }

                        if (!handled && e.getActionMasked() == MotionEvent.ACTION_MOVE
                                && e.getPointerCount() > 1) {
                            handled = true;
                        }
                    }

                    if (cancelled) {
                        scaleSelecting = false;
                    }

                    return handled;
                }
            });

            emptyView.setNestedScrollingEnabled(true);
        } else {
            // Clearing the empty view also hides the old one and removes it from this view.
            if (lastEmptyView != null) {
                lastEmptyView.setOnTouchListener(null);

                lastEmptyView.setVisibility(View.INVISIBLE);
                removeView(lastEmptyView);
            }

            recyclerView.setVisibility(View.VISIBLE);
        }

        updateEmptyViewVisibility();
    }

    public void setFooterPadding(int footerPadding) {
        this.footerPadding = footerPadding;
        recyclerView.setPadding(0, 0, 0, footerPadding);
        recyclerView.invalidate();
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        recyclerView.setHasFixedSize(hasFixedSize);
    }

    public void setHeaderIsRowItem(boolean headerIsRowItem) {
        this.headerIsRowItem = headerIsRowItem;
    }

    /**
     * Sets a {@link ItemGestureListener} listener to receive item taps and long presses.
     *
     * @param gestureListener the {@link ItemGestureListener} object to receive
     */
    public void setItemGestureListener(ItemGestureListener gestureListener) {
        itemGestureListener = gestureListener;
    }

    public void setItemViewCacheSize(int size) {
        recyclerView.setItemViewCacheSize(size);
    }

    /**
     * Sets the multi choice mode listener for the view.
     * @param listener {@link MultiChoiceModeListener} the listener to be notified
     */
    public void setMultiChoiceModeListener(MultiChoiceModeListener listener) {
        multiChoiceCallback.setListener(listener);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        super.setNestedScrollingEnabled(enabled);

        // May be called before the RecyclerView is created
        RecyclerView view = this.recyclerView;

        if (view != null) {
            view.setNestedScrollingEnabled(enabled);
        }
    }

    /**
     * Sets a listener that is notified of key shortcut events dispatched to the list.
     *
     * @param onKeyShortcutListener the {@link OnKeyShortcutListener} object to receive
     */
    public void setOnDispatchKeyShortcutEventListener(OnKeyShortcutListener onKeyShortcutListener) {
        this.onKeyShortcutListener = onKeyShortcutListener;
    }

    @Override
    public void setOverScrollMode(int overScrollMode) {
        super.setOverScrollMode(overScrollMode);

        // May be called before the RecyclerView is created
        View view = this.recyclerView;

        if (view != null) {
            view.setOverScrollMode(overScrollMode);
        }
    }

    public void setRecyclerViewId(int id) {
        View view = this.recyclerView;

        if (view != null) {
            view.setId(id);
        }
    }

    /**
     * Set the selector to either a drawable or color resource.
     *
     * @param selectorId Id of either a drawable or color resource
     */
    public void setSelector(int selectorId) {
        Drawable selector = getContext().getDrawable(selectorId);

        if (selector == null) {
            throw new IllegalArgumentException("Invalid selector resource ID");
        }

        setSelector(selector);
    }

    /**
     * Sets the id of the child view the selector is drawn for.
     * @param selectionTarget the view id
     */
    public void setSelectorTargetViewId(int selectionTarget) {
        selectorTargetViewId = selectionTarget;
    }

    /**
     * Sets the enabled state of sticky headers.
     *
     * @param stickyHeadersEnabled the flag to enable sticky headers or not
     */
    public void setStickyHeadersEnabled(boolean stickyHeadersEnabled) {
        this.stickyHeadersEnabled = stickyHeadersEnabled;
        updateDecorations();
    }

    /**
     * Sets the toolbar to use for action modes.
     *
     * @param v              the toolbar which to attach items to
     */
    public void setToolbar(ViewGroup v) {
        toolbar = v;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets the selector's invalidation requests, routed through setCallback(this), redraw this
        // view.
        return who == selector || super.verifyDrawable(who);
    }

    @Override
    public void addView(View view, int index) {
        super.addView(view, index);
        updateEmptyViewFromId();
    }

    /**
     * Sets the drawable that will be drawn when an item in the list is pressed.
     *
     * @param selector The drawable to use for selections.
     */
    public void setSelector(Drawable selector) {
        if (selector == null) {
            throw new IllegalArgumentException("Invalid selector Drawable");
        }

        this.selector = selector;
        updateSelectorState();
    }

    @Override
    public void addView(View view, int index, ViewGroup.LayoutParams params) {
        super.addView(view, index, params);
        updateEmptyViewFromId();
    }

    @Override
    public void addView(View view, ViewGroup.LayoutParams params) {
        super.addView(view, params);
        updateEmptyViewFromId();
    }

    @Override
    public void addView(View view, int width, int height) {
        super.addView(view, width, height);
        updateEmptyViewFromId();
    }
}
