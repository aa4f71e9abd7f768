package swipe;

import app.list.item.SwipeStateListener;

/**
 * Per-item swipe action returned by SwipeHandler.createSwipeAction. A null result there means no
 * listener and nothing to bind.
 */
public interface SwipeActionListener {
    /**
     * Perform any actions needed to notify swipe start.
     */
    void onSwipeStart();

    /**
     * Notify action result.
     */
    void onResult(boolean canceled, boolean delay);

    boolean canUndo();

    boolean isBlocked();

    String getText();

    boolean isPending();

    void finish();

    void bindTo(SwipeStateListener ui);

    /** Cancels the action (undo). */
    void reset();
}
