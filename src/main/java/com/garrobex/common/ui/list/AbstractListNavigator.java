package com.garrobex.common.ui.list;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrobex.widget.listview.BBListView;

import app.adapter.ListNavigator;
import app.adapter.ModelTarget;
import app.adapter.ScrollHelper;

/**
 * Base class that provides common functionality for implementing next and previous navigation using the BBList view.
 * Subclasses indicate which (if any) of the list items accept next and previous navigation.
 */
public abstract class AbstractListNavigator<T> implements ListNavigator {

    protected BBListView listView;
    private RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ItemListAdapter adapter;
    private ScrollHelper scrollHelper;
    /**
     * Position identity of the last item navigated to, or -1 when there is none. Next and previous
     * resume from it only while it is still on screen; otherwise they start from the first visible
     * item.
     */
    private long lastItemId = -1;

    /**
     * When true, a search that reaches the end of the list continues from the opposite end.
     */
    private boolean wrapAround = true;
    private Class<?> itemType;

    /**
     * Creates a navigator for the selectable items contained within the given list view.
     *
     * @param itemType The type of items contained in the adapter
     * @param listView The list view to be navigated.
     */
    public AbstractListNavigator(Class<T> itemType, BBListView listView) {
        this(itemType, listView, null);
    }

    public AbstractListNavigator(Class<T> itemType, BBListView listView, ScrollHelper scrollHelper) {
        this.itemType = itemType;
        this.listView = listView;
        // Assumes the list view's first child is its RecyclerView and that it uses a
        // LinearLayoutManager. Otherwise these casts throw ClassCastException.
        this.recyclerView = (RecyclerView) listView.getChildAt(0);
        this.layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        this.itemType = itemType;

        adapter = (ItemListAdapter) this.listView.getAdapter();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                AbstractListNavigator.this.scrollHelper.reset();
            }
        });

        // A helper passed in by the caller takes precedence. Otherwise a ModelTarget over this
        // list and its layout manager is used.
        this.scrollHelper = (scrollHelper == null) ? new ModelTarget(this.listView, layoutManager) : scrollHelper;
    }

    /**
     * Indicates whether or not the current navigator can select the specified item
     *
     * @param item the item to check
     * @return true if navigation is allowed to this item, otherwise false
     */
    protected abstract boolean accepts(T item);

    /**
     * False for items that are not of itemType, and for items the subclass does not accept.
     */
    private boolean isSelectableAt(int position) {
        T item = getItemAt(position);
        return item != null && accepts(item);
    }

    /**
     * Inclusive scan of startPos..endPos, returning -1 when nothing matches or the range is empty.
     * Callers pass only the visible range, so an item scrolled off screen counts as lost.
     */
    private int findPositionById(int startPos, int endPos, long targetId) {
        int position = startPos;
        while (position <= endPos) {
            if (adapter.getItemId(position) == targetId) {
                return position;
            }
            position++;
        }
        return -1;
    }

    /**
     * Returns null instead of throwing when the raw item is not an itemType instance, so
     * navigation skips items of other types.
     */
    @SuppressWarnings("unchecked")
    private T getItemAt(int position) {
        Object item = adapter.getRawItem(position);
        if (itemType.isInstance(item)) {
            return (T) item;
        }

        return null;
    }

    private int measureItemHeight(int position) {
        BBListView.ItemViewHolder holder = adapter.createViewHolder(recyclerView, adapter.getItemViewType(position));
        View selectedView = holder.itemView;
        // Measure specs of 0 mean UNSPECIFIED, so this yields the view's natural height regardless
        // of the current layout.
        selectedView.measure(0, 0);
        return selectedView.getMeasuredHeight();
    }


    /**
     * Returns the next selectable position, or -1. For example, with 10 items and the last item at
     * 9, the search starts at 0. With wrapAround off and nothing selectable from nextPos onward,
     * the result is -1 and the resume point is cleared.
     */
    private int findNextPosition() {
        int itemCount = adapter.getItemCount();
        if (itemCount <= 0) {
            return -1;
        }

        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == RecyclerView.NO_POSITION) {
            firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        }
        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        int nextPos = firstVisiblePosition;

        final int INVALID_ID = -1;
        int lastItemAt = -1;
        // The old item is looked for only within the visible range.
        if (lastItemId != INVALID_ID) {
            lastItemAt = findPositionById(firstVisiblePosition, lastVisiblePosition, lastItemId);
        }

        boolean haveSelection = false;
        // Look for a selectable item ahead of the current position
        if (lastItemAt != -1) {
            // Increment the position the item was previously at
            int nextPosition = lastItemAt + 1;
            // If it's bigger than the number of items we have, wrap around to zero
            nextPos = (nextPosition < itemCount) ? nextPosition : 0;
        } else if (isSelectableAt(firstVisiblePosition)) {
            // Default to starting at the position after the first visible item
            nextPos = firstVisiblePosition + 1;
        }

        // nextPos is the first candidate here. It is the position after the last item, the
        // position after a selectable first visible item, or the first visible position itself.
        int i;
        for (i = nextPos; i < itemCount; i++) {
            haveSelection = isSelectableAt(i);
            if (haveSelection) {
                break;
            }
        }

        // If there is no new selectable item and wrap around enabled then search from top
        if (!haveSelection && wrapAround) {
            // Don't look beyond the starting position
            for (i = 0; i < nextPos; i++) {
                haveSelection = isSelectableAt(i);
                if (haveSelection) {
                    break;
                }
            }
        }

        // On success, remember this item so the next call continues from it. On failure, the
        // resume point is cleared.
        lastItemId = haveSelection ? adapter.getItemId(i) : INVALID_ID;
        return haveSelection ? i : -1;
    }

    /**
     * Mirror of findNextPosition, moving backwards. For example, with 5 items and the last item at
     * 0, the search starts at 4.
     */
    private int findPreviousPosition() {
        int itemCount = adapter.getItemCount();
        if (itemCount <= 0) {
            return -1;
        }

        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == RecyclerView.NO_POSITION) {
            firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        }
        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        int nextPos = firstVisiblePosition;

        final int INVALID_ID = -1;
        int lastItemAt = -1;
        if (lastItemId != INVALID_ID) {
            lastItemAt = findPositionById(firstVisiblePosition, lastVisiblePosition, lastItemId);
        }

        boolean haveSelection = false;
        // Look for a selectable item before the current position
        if (lastItemAt != -1) {
            nextPos = lastItemAt - 1;
            // Stepping back from position 0 wraps to the last item.
            nextPos = (nextPos >= 0) ? nextPos : itemCount - 1;
        } else if (isSelectableAt(firstVisiblePosition)) {
            // Default to starting at the position before the first visible item
            nextPos = firstVisiblePosition - 1;
        }

        int i;
        for (i = nextPos; i >= 0; i--) {
            haveSelection = isSelectableAt(i);
            if (haveSelection) {
                break;
            }
        }

        // If there is no new selectable item and wrap around enabled then search from the end towards the starting position
        if (!haveSelection && wrapAround) {
            // Stops above nextPos, because the first loop already covered nextPos and everything
            // below it.
            for (i = itemCount - 1; i > nextPos; i--) {
                haveSelection = isSelectableAt(i);
                if (haveSelection) {
                    break;
                }
            }
        }

        lastItemId = haveSelection ? adapter.getItemId(i) : INVALID_ID;

        return haveSelection ? i : -1;
    }

    @Override
    public void reset() {
        // An empty list has nothing to center.
        if (adapter.getItemCount() == 0) {
            return;
        }

        final int INVALID_ID = -1;
        // Forget the resume point so the next move starts from the visible items.
        lastItemId = INVALID_ID;
        centerItem(0);
    }

    protected void setWrapAround(boolean wrapAround) {
        this.wrapAround = wrapAround;
    }

    protected void centerItem(int position) {
        // -1 means no selectable target was found, and the list stays where it is.
        if (position == -1) {
            return;
        }

        int parentHeight = listView.getMeasuredHeight();
        int itemHeight = measureItemHeight(position);
        // Places the item's center at the list's center. For example, a 1000px list and a 200px
        // item give an offset of 400. The offset is negative when the item is taller than the
        // list.
        int offset = (parentHeight - itemHeight) / 2;
        layoutManager.scrollToPositionWithOffset(position, offset);
        scrollHelper.scrollTo(position);
    }

    @Override
    public void moveToNext() {
        centerItem(findNextPosition());
    }

    @Override
    public void moveToPrevious() {
        centerItem(findPreviousPosition());
    }
}
