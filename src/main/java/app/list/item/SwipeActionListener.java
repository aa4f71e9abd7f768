/*
 * Receives swipe settings for a list row: enabled and locked states, a cancel-action mode, dismiss
 * enablement, and a callback paired with its holder.
 */
package app.list.item;

import com.garrobex.common.ui.bblist.SwipeLayout;

public interface SwipeActionListener {
    void setSwipeEnabled(final boolean enabled);
    void setSwipeLocked(final boolean locked);
    void setSwipeCancelAction(final boolean fullSwipeToDismiss);
    void setSwipeDismissEnabled(final boolean enabled);
    void setSwipeListener(final SwipeLayout.SwipeListener callback, final Object holder);
}
