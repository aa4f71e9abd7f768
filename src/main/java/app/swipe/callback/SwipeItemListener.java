/*
 * Callbacks that a swipeable list item reports to its owner, each naming the item by an opaque
 * tag. Open, close, select and long-press events also pass the SwipeStateListener involved, and
 * getSwipeLayout picks the swipe action per item.
 */
package app.swipe.callback;

import app.list.item.SwipeStateListener;

import com.garrobex.common.ui.bblist.SwipeLayout;

/**
 * Listener for swipe action on an item.
 */
public interface SwipeItemListener {

    void onItemStartOpen(SwipeStateListener listener, Object tag);

    void onItemOpened(SwipeStateListener listener, Object tag);

    void onItemClosed(SwipeStateListener listener, Object tag);

    void onItemRemoved(final Object tag);

    SwipeLayout.SwipeAction getSwipeLayout(Object tag);

    void onItemSelected(SwipeStateListener listener, Object tag);

    void setItemChecked(Object tag, boolean isChecked);

    void onItemClick(Object tag);

    void onItemLongPress(SwipeStateListener listener, Object tag);
}
