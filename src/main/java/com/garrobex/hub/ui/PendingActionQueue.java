package com.garrobex.hub.ui;

import com.garrobex.hub.ui.HubActions.Action;
import com.garrobex.hub.ui.HubActions.Origin;
import com.garrobex.hub.ui.HubActions.Trigger;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Queue class that supports the queueing of actions to be posted.
 */
public final class PendingActionQueue {
    /**
     * There is one list per trigger, kept in enqueue order. Lists are created on first use and
     * never removed, so a drained trigger keeps an empty list.
     */
    private HashMap<Trigger, List<ActionKey>> queues;

    /**
     * Create a new instance of the queue
     */
    public PendingActionQueue() {
        queues = new HashMap<>(5);
    }

    /**
     * Enqueue a new transient event
     *
     * @param action  The action to take on posting
     * @param trigger The event trigger that will drain this action
     * @param origin  The object on which the action will be posted
     * @param key     A key object which identifies the object
     * @return true if the action was added, false if it was already queued
     */
    public boolean enqueue(final Action action, final Trigger trigger,
                           final Origin origin, final String key) {
        // HashMap accepts a null key, so this check is what keeps null triggers out of the map. As
        // a result, hasPending(null) always returns false.
        Preconditions.checkNotNull(trigger);
        ActionKey actionKey = new ActionKey(action, origin, key);
        List<ActionKey> actions;
        if (queues.containsKey(trigger)) {
            actions = queues.get(trigger);
        } else {
            actions = new ArrayList<>(5);
            queues.put(trigger, actions);
        }

        // Duplicates are judged by ActionKey.equals within one trigger's list. The same action may
        // still be queued under different triggers.
        if (actions.contains(actionKey)) {
            return false;
        } else {
            actions.add(actionKey);
            return true;
        }
    }

    /**
     * Determines if a particular trigger has pending actions
     *
     * @param trigger The trigger value to query pending actions upon
     * @return true if there are pendings, false otherwise
     */
    public boolean hasPending(final Trigger trigger) {
        List<ActionKey> actions = queues.get(trigger);
        return actions != null && !actions.isEmpty();

    }

    /**
     * poll the first action registered to the Trigger, and remove it from the list
     * @param trigger The trigger value to poll the action by
     * @return Retrieved handle wrapped in ActionKey object, or null if none is pending
     */
    public ActionKey poll(final Trigger trigger) {
        Preconditions.checkNotNull(trigger);

        List<ActionKey> actions = queues.get(trigger);
        if (actions != null && !actions.isEmpty()) {
            // Takes the oldest entry, which gives drainTrigger first-in-first-out order.
            ActionKey targetEvent = actions.get(0);
            actions.remove(0);
            return targetEvent;
        }
        return null;
    }
}
