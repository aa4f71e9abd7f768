package com.garrobex.common.ui.list;

import android.database.Cursor;

import com.garrobex.common.ui.bblist.SwipeLayout;
import com.garrobex.widget.listview.BBListView;

import app.list.item.SwipeStateListener;
import app.touch.TouchHelper;
import app.util.AbstractPredicate;

/**
 * Adapter used by AbstractListNavigator, which casts the list view's adapter to this type.
 * getRawItem supplies the items that the navigator type-checks.
 */
public abstract class ItemListAdapter extends BBListView.SelectableAdapter<BBListView.ItemViewHolder> {

    public interface ToggleListener {
        void onToggled(boolean state);
    }

    /**
     * Callbacks to be notified with the adapter state has changed, and when it's
     * been refreshed.
     */
    public interface AdapterStateListener {
        void onAdapterChanged();

        void onAdapterRefreshed();
    }

    public interface ItemViewBinder {
        void bindView(SwipeStateListener view, Object item);

        void onItemClicked(SwipeStateListener view, Object item);

        void onItemLongClicked(SwipeStateListener view, Object item);

        void onItemRemoved(Object item);

        void onItemDismissed(Object item);

        void onItemAttached(SwipeStateListener view, Object item);

        void onItemRecycled(SwipeStateListener view, Object item);

        void setItemChecked(Object item, boolean draftSelected);

        SwipeLayout.SwipeAction getSwipeState(Object item);
    }

    protected abstract void setItemViewBinder(ItemViewBinder binder);

    protected abstract void setSelectionListener(ToggleListener listener);

    public abstract void setSelectionMode(boolean inSelection);

    public abstract void setStateListener(AdapterStateListener listener);

    public abstract void setCheckMode(int mode);

    /**
     * May return an item of any type, or null. AbstractListNavigator checks the type before use
     * and skips anything else.
     */
    protected abstract Object getRawItem(int testPosition);

    public abstract void setCursorCallbacks(AbstractPredicate<Cursor> handler);

    public abstract void setTouchHelper(TouchHelper touchHelper);

    public abstract int getGroupIndex(int newEntryPosition);

    /**
     * Removes the adapter's data.
     */
    public abstract void clear();

    /**
     * The list view reports adapter positions, so a list position is the adapter position.
     */
    public int toAdapterPosition(int position) {
        return position;
    }

    /**
     * True for a section header, the row that selects its whole section in a batch.
     */
    public boolean isSelectableAt(int position) {
        return isSectionHeader(getItemViewType(position));
    }


    @Deprecated
    public abstract void setLegacyCursorCallbacks(AbstractPredicate<Cursor> handler);

    @Deprecated
    public abstract void setLegacyCallbacks(AbstractPredicate<Cursor> callbacks);
}
