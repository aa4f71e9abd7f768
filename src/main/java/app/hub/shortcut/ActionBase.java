package app.hub.shortcut;

import app.shortcut.ShortcutManager2;

import com.garrobex.hub.ui.HubActivity;

/**
 * Base class for all actions; gives access to the hub activity through the registry.
 */
abstract class ActionBase implements ShortcutManager2.ShortcutObserver {
    /**
     * Shortcut registry
     */
    ShortcutRegistry registry;

    /**
     * Ctor
     *
     * @param $shortcutRegistry Shortcut registry
     */
    ActionBase(ShortcutRegistry $shortcutRegistry) {
        // Subclasses use this registry to query and run menu actions.
        registry = $shortcutRegistry;
    }

    /**
     * Get activity
     * @return hub activity
     */
    final HubActivity getHubActivity() {
        // The activity is read from the registry on each call rather than stored here.
        return registry.getTarget();
    }
}
