package com.garrobex.widget.tags;

/**
 * Hears what happens to the items of a tags list: focus, add, remove, click, and the swipes that
 * open, close or dismiss them.
 */
public interface ItemEventListener {
    void onItemFocused(int index);

    void onItemAdded(int index);

    void onItemRemoved(int index);

    void onItemClicked(int index);

    void onItemDismissed(int index);

    default void onItemOpened(int index) {
    }

    default void onItemClosed(int index) {
    }
}
