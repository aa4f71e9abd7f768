package com.garrobex.hub.ui;

import com.garrobex.hub.ui.HubActions.Action;
import com.garrobex.hub.ui.HubActions.Origin;
import com.garrobex.hub.ui.HubActions.Trigger;

/**
 * Interface to regulate events in the hub.
 */
public interface HubEventSink {

  /**
   * Post (dispatch) the specified action on the specified trigger
   *
   * @param action The action to dispatch
   * @param trigger The event trigger to wait for
   * @param origin The object that originates the action
   * @param key The key value associated with this action
   */
  void postActionOnTrigger(final Action action, final Trigger trigger, final Origin origin, final String key);

  /**
   * Post (dispatch) the specified action immediately
   *
   * @param action The action to dispatch
   * @param origin The object that originates the action
   * @param key The key value associated with this action
   */
  void postAction(final Action action, final Origin origin, final String key);

  /**
   * Drain the actions registered for the specified trigger value
   *
   * @param trigger The trigger value to drain the actions by
   */
  void drainTrigger(Trigger trigger);
}
