/*
 * Runs a swipe as a menu action. performSwipe looks up the menu details for this position among
 * the items. onResult hands those details to the undo manager at most once, because the
 * synchronized check on applied stops repeats. performSwipe must run before onResult, or the menu
 * action is started with null details.
 */
package swipe;

import android.content.Context;

import com.garrobex.hub.perspective.Perspective;
import com.garrobex.hub.perspective.PerspectiveView;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import java.util.List;

import app.list.item.SwipeStateListener;
import app.log.Logger;
import app.menu.MenuItemBuilder;
import app.swipe.callback.SwipeItemListener;

/**
 * Class which allows execution of the swipe action.
 */
public class MenuSwipeAction extends SwipeAction {
    private MenuItemDetails menuDetails;
    /**
     * Set the first time the menu action starts and never cleared, so later results without apply
     * do nothing.
     */
    private boolean applied;

    public MenuSwipeAction(Context context, int action, boolean leftToRight, String itemUri,
            String mimeType, long accountId, List<RequestedItem> items, boolean ui, MenuItemBuilder menuItems,
            SwipeStateListener swipeStateUpdater, SwipeItemListener callback, SwipeHandler swipeHandler,
            PerspectiveView perspectiveHandler, Perspective perspective) {
        super(context, action, leftToRight, itemUri, mimeType, accountId, null, items, ui, menuItems,
                swipeStateUpdater, callback, swipeHandler, perspectiveHandler, perspective);
    }

    @Override
    public boolean isBlocked() {
        return false;
    }

    @Override
    public void onSwipeStart() {
        // nothing
    }

    @Override
    public void onSwipeComplete() {
        // With details, completion only unchecks the item and clears its undo entry and the
        // in-progress marker. Without details, it starts the menu action through onResult.
        if (hasDetails) {
            pending.setItemChecked(label, false);
            Logger.info("SwipeAction", "clearing swipe in progress for %s", label);
            undoManager.clearItem(label);
            callback.setSwipeActionInProgress(null);
        } else {
            onResult(false, false);
        }
    }

    @Override
    public String getText() {
        return null;
    }

    @Override
    public void performSwipe() {
        menuDetails = menuItems.findDetailsForItems(items, position);
    }

    @Override
    public synchronized void onResult(boolean cancel, boolean apply) {
        // A true second argument clears the item's undo entry instead of starting the action.
        if (apply) {
            Logger.info("SwipeAction", "canceling action %d for %s", position, label);
            undoManager.clearItem(label);
        } else if (!applied) {
            Logger.info("SwipeAction", "applying action %d for %s", position, label);
            applied = true;
            undoManager.startMenuAction(label, menuDetails);
        }
    }

    @Override
    public void reset() {
        // nothing here
    }

    @Override
    public boolean canUndo() {
        // Only a left-to-right swipe reports itself as undoable.
        return leftToRight;
    }
}
