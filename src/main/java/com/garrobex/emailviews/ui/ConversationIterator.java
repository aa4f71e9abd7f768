package com.garrobex.emailviews.ui;

import android.app.Activity;
import android.os.Bundle;

import navigation.Navigator;
import app.conversation.MessageListItem;
import com.garrobex.emailviews.ui.browse.ConversationContainer;
import com.garrobex.emailviews.ui.browse.ConversationViewAdapter;
import com.garrobex.emailviews.ui.browse.MessageHeaderView;

/**
 * A Navigator class for navigating within and between individual conversations.  Since
 * conversations' messageviews' heights can change, we have to scan up or down until we find
 * an expanded message view.  The expanded state could change after we tell the conversation
 * view to scroll to a particular message, which means the user may not end up exactly where
 * they thought they were going.
 */

public class ConversationIterator implements Navigator {

    /**
     * Direction chosen by the last move; it sets the scanner's step sign and which end flag is
     * raised when nothing is found.
     */
    private enum ScrollState {
        IDLE,
        MOVING_UP,
        MOVING_DOWN
    }
    private ConversationContainer container;
    private ConversationViewAdapter adapter;
    /**
     * -1 means no current item yet: moves then start scanning from item 0, and setPosition ignores
     * new values.
     */
    private int position = -1;
    /**
     * Read once in the constructor; every scan loop is bounded by this value, not by the adapter's
     * live count.
     */
    private int itemCount = 0;
    private PositionScanner scanner;
    private boolean topReached = false;
    private boolean bottomReached = false;
    private Activity activity;
    private boolean pendingScan = false;
    private ScrollState scrollDirection = ScrollState.IDLE;


    /**
     * This is a Runnable posted to the container's handler to scan the adapter up or down looking
     * for the next expanded message view.
     */
    private class PositionScanner implements Runnable {
        @Override
        public void run() {
            // Steps two items at a time, e.g. from position 4 moving up it tries 2 then 0; moving
            // down it tries 6, 8, … below itemCount.
            int direction = (scrollDirection == ScrollState.MOVING_UP)? -2 : 2;
            boolean found = false;

            // Step through every second item in the scroll direction looking for the next view to scroll to.
            for (int i = position + direction; i < itemCount && i >= 0; i+= direction) {
                MessageListItem item = adapter.getItem(i);
                if (expandItem(item)) {
                    position = i;
                    found = true;
                    break;
                }
            }
            // Nothing left in this direction: raise the end flag so the next move the same way
            // finishes the activity.
            if (!found) {
                if (scrollDirection == ScrollState.MOVING_UP) {
                    topReached = true;
                } else {
                    bottomReached = true;
                }
            }
        }
    }

    /**
     * Constructor
     * @param container
     * @param activity
     */
    public ConversationIterator(ConversationContainer container,
            Activity activity) {
        this.container = container;
        this.adapter = container.getOverlayAdapter();
        this.itemCount = this.adapter.getCount();
        // One scanner instance is reused so removeCallbacks can drop an earlier queued post before
        // a new one is added.
        this.scanner = new PositionScanner();
        this.activity = activity;
    }

    /**
     * Check the item to see if it is a MessageItem and if so, expand its header if it is not
     * already expanded.  The position member variable is updated if the header view was found.
     * @param item The MessageListItem to check.
     * @return true if the header view of the item was found
     */
    private boolean expandItem(MessageListItem item) {
        if (item instanceof ConversationViewAdapter.MessageItem) {
            MessageHeaderView header = (MessageHeaderView) container.getOverlayView(item);
            if (header != null) {
                if (!header.isExpanded()) {
                    header.toggleExpansion();
                }
                position = item.getHeight();
                return true;
            } else {
                // No header view yet: scroll, then look it up once more; if it is still absent the
                // item is skipped.
                container.scrollToOffset(item.getPosition());
                header = (MessageHeaderView) container.getOverlayView(item);
                if (header != null) {
                    if (!header.isExpanded()) {
                        header.toggleExpansion();
                    }
                    position = item.getHeight();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scan the list of items, starting at startPosition, stepping by step; the first MessageItem
     * whose header view can be found has its expansion toggled (or is expanded, if it had to be
     * scrolled to first), and the member variable position is set to its index in the list.
     * @param step
     * @param startPosition
     */
    private void scanFrom(int step, int startPosition) {
        for (int i = startPosition; i < itemCount && i >= 0; i+= step) {
            MessageListItem item = adapter.getItem(i);
            if (item instanceof ConversationViewAdapter.MessageItem) {
                // First, determine if the header view of the item already exists...
                MessageHeaderView header = (MessageHeaderView) container.getOverlayView(item);
                if (header != null) {
                    if (header.isExpanded()) {
                        // Toggling an already expanded header collapses it, so a follow-up scan is
                        // flagged for flushPendingScan.
                        pendingScan = true;
                    }
                    header.toggleExpansion();
                    position = i;
                    break;
                }
                // Otherwise, scroll to the item so that its header view is created.
                int positionParam = 0;
                if (scrollDirection == ScrollState.MOVING_UP) {
                    // Moving up, the offset is reduced by the container height minus the item's
                    // position, e.g. height 800 and position 300 subtract 500.
                    positionParam = container.getHeight() - item.getPosition();
                }
                container.scrollToOffset(item.getPosition() - positionParam);
                header = (MessageHeaderView) container.getOverlayView(item);
                if (header != null) {
                    if (!header.isExpanded()) {
                        header.toggleExpansion();
                    }
                    position = i;
                    break;
                }
            }
        }
    }

    /**
     * Runs the deferred scan at most once per flag; removing first keeps only one scanner queued.
     */
    public void flushPendingScan() {
        if (pendingScan) {
            container.getHandler().removeCallbacks(scanner);
            container.getHandler().post(scanner);
            pendingScan = false;
        }
    }

    /**
     * Restore the state of the iterator from the saved bundle
     * @param outState
     */
    public void restoreState(Bundle outState) {
        // Keys must match saveState; a missing key reads back as 0 or false.
        position = outState.getInt("conversationIteratorPosition");
        topReached = outState.getBoolean("isTopReached");
        bottomReached = outState.getBoolean("isBottomReached");
    }

    /**
     * Move to the next expanded message view.  The scan is done by a runnable posted
     * to the message queue.
     * This method sets the scroll direction state variable to 'up'.
     */
    @Override
    public void moveToNext() {
        scrollDirection = ScrollState.MOVING_UP;
        if (topReached) {
            activity.finish();
        }
        // scan from the beginning if the position is invalid
        if (position == -1) {
            // Setting topReached here keeps the branch below from also posting a scanner on this
            // same call.
            scanFrom(1, 0);
            topReached = true;
        }
        // if the bottom was reached, look from the start of this item to the top
        if (bottomReached) {
            // After the bottom was hit, search backwards from the current item and clear the flag.
            scanFrom(-1, position);
            bottomReached = false;
        } else {
            // Otherwise, keep scanning looking for an expanded item
            if (!topReached) {
                expandCurrent();
                // When expandCurrent collapsed the current item it sets pendingScan, and the scan
                // waits for flushPendingScan instead of being posted here.
                if (!pendingScan) {
                    container.getHandler().removeCallbacks(scanner);
                    container.getHandler().post(scanner);
                }
            }
        }
    }

    /**
     * Toggle the current item's header if it is expanded, and mark a scan as pending.
     */
    private void expandCurrent() {
        // Nothing to collapse without a current item inside the list.
        if (position == -1 || position >= itemCount) {
            return;
        }
        MessageListItem item = adapter.getItem(position);
        if (item instanceof ConversationViewAdapter.MessageItem) {
            MessageHeaderView header = (MessageHeaderView) container.getOverlayView(item);
            if (header != null) {
                if (header.isExpanded()) {
                    header.toggleExpansion();
                    pendingScan = true;
                }
            } else {
                container.scrollToOffset(item.getPosition());
                header = (MessageHeaderView) container.getOverlayView(item);
                if (header != null) {
                    if (header.isExpanded()) {
                        header.toggleExpansion();
                        pendingScan = true;
                    }
                }
            }
        }
    }

    /**
     * Move to the previous message view.  The scan is done by a runnable posted
     * to the message queue.
     * This method sets the scroll direction state variable to 'down'.
     */
    @Override
    public void moveToPrevious() {
        scrollDirection = ScrollState.MOVING_DOWN;
        if (bottomReached) {
            activity.finish();
        }
        // Start from the beginning if the position is invalid or the top was reached
        if (position == -1 || topReached) {
            // Restart at item 0 and clear topReached so the next upward move does not finish the
            // activity.
            scanFrom(1, 0);
            topReached = false;
         } else {
            if (!bottomReached) {
                expandCurrent();
                if (!pendingScan) {
                    container.getHandler().removeCallbacks(scanner);
                    container.getHandler().post(scanner);
                }
            }
        }
    }

    /**
     * Save the state of the iterator into the given bundle for later restoration.
     * @param outState
     */
    public void saveState(Bundle outState) {
        outState.putBoolean("isTopReached", topReached);
        outState.putBoolean("isBottomReached", bottomReached);
        outState.putInt("conversationIteratorPosition", position);
    }

    /**
     * Reset the position if it is valid, and clear the top and bottom reached flags.
     * The scroll direction is not changed.
     *
     * @param position
     */
    public void setPosition(int position) {
        // Ignored until the iterator has a current item; otherwise both end flags are cleared.
        if (this.position == -1) {
            return;
        }
        this.position = position;
        topReached = false;
        bottomReached = false;
    }

    // Not used by ConversationIterator
    @Override
    public void onRefresh() {
        return;
    }
}
