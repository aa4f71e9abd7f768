package com.garrobex.hub.ui;

/**
 * This class defines all actions that may be dispatched from the hub.
 * <p>
 * The actions are organised in terms of origin, trigger and action.
 * </p>
 * <ul>
 * <li><strong>Origin</strong> refers to the class involved in the action. For
 * example, PerspectiveList activity.</li>
 * <li><strong>Trigger</strong> refers to the thing that occurs first before the
 * action can be taken. For example, Account download, thread collapse,
 * click.</li>
 * <li><strong>Action</strong> refers to the thing that occurs after the
 * threshold has been met.</li>
 * </ul>
 */
public interface HubActions {
    /**
     * Dispatch the specified action immediately
     *
     * @param action  The action to dispatch
     * @param trigger The trigger of the action
     * @param origin  The origin of the action
     * @param key     The key value associated with this action
     */
    void dispatch(Action action, Trigger trigger, Origin origin, String key);

    /**
     * Specification of the origins on which the actions should work
     */
    interface Origin {
    }

    /**
     * Only one trigger exists. Its label is what HubActionHandler logs when this trigger is
     * drained.
     */
    enum Trigger {
        // This is a transient trigger that takes place after the drawer is
        // closed
        OnDrawerClosed("Trigger: DrawerClosed");

        // Text identifier for this event type
        private String label;

        private Trigger(String label) {
            this.label = label;
        }

        /**
         * This label is what gets logged under the "HUB-KPI" tag, so renaming it changes the log
         * text.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Enumerate the valid actions
     */
    enum Action {
        OpenNewAccount("Action: NewAccount"),
        RepaintItemList("Action: RepaintItemList"),
        RepaintPerspectiveList("Action: RepaintPerspectiveList"),
        ReloadItemList("Action: ReloadItemList"),
        ReloadPerspectiveList("Action: ReloadPerspectiveList"),
        OpenNewView("Action: NewView"),
        /**
         * Refresh has no case in HubActionHandler.execute, so dispatching it only logs its label.
         */
        Refresh("Action: Refresh");

        // Text identifier for this event type
        private String label;

        private Action(String label) {
            this.label = label;
        }

        /**
         * HubActionHandler.execute logs this label before the action runs.
         */
        @Override
        public String toString() {
            return label;
        }
    }
}
