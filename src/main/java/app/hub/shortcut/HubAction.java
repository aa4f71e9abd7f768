/*
 * Base for hub shortcut actions: accepts keys only while the accounts panel is closed, unless
 * bypassesSelectionCheck returns true.
 */
package app.hub.shortcut;

/**
 * Base action
 */
public abstract class HubAction extends ActionBase {
    HubAction(ShortcutRegistry $shortcutRegistry) {
        super($shortcutRegistry);
    }

    @Override
    public boolean accepts(int $i) {
        return bypassesSelectionCheck() || !getHubActivity().isAccountsOpen();
    }

    public boolean bypassesSelectionCheck() {
        return false;
    }
}
