package swipe;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.garrobex.hub.R;
import com.garrobex.hub.perspective.Perspective;
import com.garrobex.hub.perspective.PerspectiveView;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.profile.ProfileValue;

import java.util.List;

import app.bootstrap.HideUtils;
import app.list.item.SwipeStateListener;
import app.log.Logger;
import app.menu.MenuItemBuilder;
import app.swipe.callback.SwipeItemListener;

/**
 * Handles swipe actions, eg delete or hide that have an undo button.
 */
public abstract class UndoableSwipe extends SwipeAction {

    /** Intent to be used on undo timeout. */
    protected Intent intent;
    /** True if the action has been committed or cancelled by the result */
    private boolean committed;
    /** True if the action has been cancelled */
    private boolean cancelled;
    /** True if the item is being revealed instead of applying an action */
    private boolean revealing;
    /** True if onResult was called but there wasn't an intent to launch yet */
    private boolean pendingHide;
    /** True if the hide has been dispatched */
    private boolean dispatched;
    /** An interface used to forward hide callbacks, may be null */
    private final HideUtils undoCallback;
    /** True if the action can be undone */
    protected final boolean undoable;

    /**
     * Constructor.
     *  @param context The current application context.
     * @param position The swiped item's position in the list view adapter.
     * @param leftToRight Whether the swipe action is left to right or right to left.
     * @param label The label corresponding to the item being swiped.
     * @param id The database item id corresponding to the item being swiped.
     * @param profile The profile associated with the swipe action.
     * @param items The items that were requested to be loaded.
     * @param menuItems Can be used to load menu items for this swipe action.
     * @param callback A callback that can be used to communicate with the view and set states.
     * @param pending A listener for this action to notify the list view when an update is complete.
     * @param undoManager Keeps track of pending actions
     */
    public UndoableSwipe(Context context, int position, boolean leftToRight, String label, String subject,
                         long id, ProfileValue profile, List<RequestedItem> items, MenuItemBuilder menuItems,
                         SwipeStateListener callback, SwipeItemListener pending, SwipeHandler undoManager, PerspectiveView perspective, Perspective perspectiveItem, HideUtils undoCallback, boolean undoable) {
        // We do not know if there is a menu item yet, set false initially
        super(context, position, leftToRight, label, subject, id, profile, items, false , menuItems, callback, pending, undoManager, perspective, perspectiveItem);
        // May be null, in which case no hide is ever dispatched.
        this.undoCallback = undoCallback;
        this.undoable = undoable;
    }

    /**
     * Returns the name of this action, used for logging
     * @return log label
     */
    protected abstract String actionName();

    /**
     * Dispatches a hide through the undo callback once, unless cancelled or revealing.
     */
    private void dispatchUndo() {
        // With no callback, dispatched stays false, so revokeUndo has nothing to revoke.
        if (undoCallback == null) {
            // if no callback defined do nothing
            return;
        }
        // The dispatched flag makes hideUri run at most once until revokeUndo clears it. On both
        // paths that clear it, cancelled or revealing is already set, so no second hide follows.
        if (!dispatched && !cancelled && !revealing) {
            dispatched = true;
            undoCallback.hideUri(perspective, label, profile);
        }
    }

    /**
     * Dispatches the hide 2.5 seconds after the swipe starts unless cancelled,
     * and unchecks the item one second later.
     */
    private void scheduleAutoCommit() {
        // The Handler binds to the looper of the thread that runs onSwipeStart, so both runnables
        // run on that thread.
        final Handler handler = new Handler();

        // The hide is dispatched at 2500 ms and the item is unchecked at about 3500 ms after the
        // swipe starts.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This takes the same lock as reset, onResult and revokeUndo, so a cancel cannot
                // interleave with the dispatch.
                synchronized(UndoableSwipe.this) {
                    // if canceled then do nothing
                    if (cancelled) {
                        return;
                    }

                    dispatchUndo();

                    // leave the swipe art there for 1 extra second
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Unlike the outer runnable, this one does not recheck cancelled.
                            pending.setItemChecked(UndoableSwipe.this.label, false);
                        }
                    }, 1000);
                }
            }
        }, 2500);
    }

    /**
     * Revokes a hide that has already been dispatched.
     */
    private synchronized void revokeUndo() {
        // Only a hide that was actually dispatched is revoked, and the flag is cleared so the next
        // call does nothing.
        if (dispatched) {
            dispatched = false;
            // revoke update
            String[] labels = new String[] { label };
            // The profile is reapplied to the label to take back the hide.
            perspective.applyProfile(labels, profile);
        }
    }

    /**
     * Cancels the swipe action.
     */
    @Override
    public synchronized void reset() {
        // A reset does nothing for actions that cannot be undone, and cancelled stays false for
        // them.
        if (undoable) {
            cancelled = true;
            revokeUndo();
        }
    }

    /**
     * Applies the action if it is neither committed nor cancelled, or marks it committed when cancelled.
     *
     * @param apply whether to dispatch the hide when no intent is available yet.
     * @param cancel whether the action is cancelled.
     */
    @Override
    public synchronized void onResult(boolean apply, boolean cancel) {
        // A cancel marks the action committed so that later results never apply it. The item is
        // still cleared from the undo manager.
        if (cancel) {
            Logger.info("UndoableSwipe", "canceling" + actionName() + " for %s", label);
            committed = true;
            undoManager.clearItem(label);
            // do nothing
            return;
        }
        // No intent yet means performSwipe has not finished. pendingHide makes performSwipe call
        // back into onResult once the intent is ready.
        if (!committed && !cancelled) {
            if (intent != null) {
                Logger.info("UndoableSwipe", "applying" + actionName() + " for %s", label);
                committed = true;

                applyAction();
            } else {
                Logger.info("UndoableSwipe", "no" + actionName() + " intent when action applied for %s, hide = %s", label, apply);

                pendingHide = true;
                if (apply) {
                    dispatchUndo();
                }
            }
        }
        // The item is cleared on every non-cancel call, even when nothing was applied.
        undoManager.clearItem(label);
    }

    /**
     * Applies the action to the row item.
     */
    protected abstract void applyAction();

    /**
     * Returns true if the action has been committed, cannot be undone and is not started as a service.
     *
     * @return true if action has been committed undo is not allowed and no menu item.
     */
    @Override
    public boolean isPending() {
        // Unlike the base class, an action counts as pending only after it is committed, and only
        // when it is neither undoable nor started as a service.
        return committed && !undoable && !hasDetails;
    }

    /**
     * Returns true if the action can be undone.
     *
     * @return true if the context menu and swipe are to be blocked.
     */
    @Override
    public boolean isBlocked() {
        return undoable;
    }

    /**
     * returns the text for the undo menu item.
     *
     * @return the undo menu item ux text.
     */
    @Override
    public String getText() {
        return context.getString(R.string.hide_undo);
    }

    /**
     * Shows a toast if the item was revealed because no intent was found.
     */
    @Override
    public void onSwipeComplete() {

        // revealing is set by performSwipe when no intent was found, so the gesture is reported as
        // unavailable.
        if (revealing) {
            if (callback != null && !cancelled) {
                callback.setSwipeActionInProgress(null);
            }

            String toastMessage = context.getString(R.string.commonui_swipe_gesture_not_available);
            Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finds the intent of the menu item and prepares it. If no intent can be found,
     * the item is revealed instead.
     */
    @Override
    public void performSwipe() {
        // The intent from the details comes first. findIntent is tried only when details exist
        // without an intent, and no details at all lead to a reveal.
        MenuItemDetails details = menuItems.findDetailsForItems(items, position);
        Intent i = details != null ? details.getIntent() : null;
        if (details != null && i == null) {
            i = menuItems.findIntent(items, position);
        }
        if (i != null) {
            // The service flag comes only from the details and is set before the intent is
            // prepared.
            hasDetails = details != null ? details.isStartAsService() : false;
            i.putExtra("item_profile_value", profile);
            intent = prepareIntent(i);
            // Non-undoable actions act at once. Undoable ones apply here only if onResult already
            // ran without an intent.
            if (!undoable) {
                // Unblock the list view now if started as a service, otherwise apply immediately
                if (hasDetails) {
                    pending.setItemChecked(label, false);
                } else {
                    onResult(false, false);
                }
            } else if (pendingHide) {
                onResult(false, false);
            }
        } else {
            Logger.info("UndoableSwipe", "no" + actionName() + " intent for %s, revealing", label);
            // Setting revealing blocks any later dispatchUndo, and revokeUndo takes back a hide
            // the timer already dispatched.
            revealing = true;
            revokeUndo();
            // swipes that fail should unswipe item here
            pending.setItemChecked(label, false);
        }
    }

    protected abstract Intent prepareIntent(Intent intent);

    /**
     * Schedules the automatic commit for undoable actions.
     */
    @Override
    public void onSwipeStart() {
        // Only undoable actions get the delayed auto-commit.
        if (undoable) {
            scheduleAutoCommit();
        }
    }
}
