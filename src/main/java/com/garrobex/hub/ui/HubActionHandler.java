package com.garrobex.hub.ui;

import com.garrobex.hub.ui.HubActions.Action;
import com.garrobex.hub.ui.HubActions.Origin;
import com.garrobex.hub.ui.HubActions.Trigger;

import app.log.Logger;

/**
 * Handles hub actions list and executes according to trigger and actions invoked
 */
public class HubActionHandler implements HubEventSink {
    private HubActivity activity;
    private PendingActionQueue queue = new PendingActionQueue();

    /**
     * Create a new instance of the action handler operating on the specified activity
     * @param activity The activity the actions are performed on
     */
    public HubActionHandler(final HubActivity activity) {
        this.activity = activity;
    }

    /**
     * Execute the given action on the activity.
     *
     * @param actionKey The action to execute
     */
    private void execute(final ActionKey actionKey) {
        // Every executed action is logged first, including ones such as Refresh that the switch
        // below ignores.
        Logger.debug("HUB-KPI", actionKey.action.toString());
        // The origin in the ActionKey is never read here. Only the action and its key decide what
        // runs.
        switch (actionKey.action) {
            case OpenNewAccount:
                activity.openNewAccount();
                break;

            case RepaintItemList:

                activity.itemList.repaintItems(actionKey.key);
                break;

            case ReloadItemList:

                activity.itemList.reloadItems(actionKey.key);
                break;
            case RepaintPerspectiveList:
                activity.perspectiveList.repaintPerspectives(actionKey.key);
                break;

            case ReloadPerspectiveList:

                activity.perspectiveList.reloadPerspectives(actionKey.key);
                break;

            case OpenNewView:

                activity.openNewView();
                break;

            default:
                // nothing to (perform)
        }
    }

    @Override
    public void postAction(final Action action, final Origin origin, final String key) {
        // Runs at once on the caller's thread; nothing is queued.
        execute(new ActionKey(action, origin, key));
    }


    @Override
    public void postActionOnTrigger(final Action action, final Trigger trigger, final Origin origin, final String key) {
        // A duplicate under the same trigger is dropped. enqueue returns false, and that result is
        // ignored here.
        queue.enqueue(action, trigger, origin, key);
    }

    @Override
    public void drainTrigger(final Trigger trigger) {
        // A null trigger throws here before the queue is consulted.
        Logger.debug("HUB-KPI", trigger.toString());
        // Drains in enqueue order until the list is empty. Any action queued for this trigger
        // while another is executing also runs in this same drain.
        while (queue.hasPending(trigger)) {
            execute(queue.poll(trigger));
        }
    }
}
