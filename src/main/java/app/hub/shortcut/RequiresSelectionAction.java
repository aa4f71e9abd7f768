package app.hub.shortcut;

/**
 * HubAction which can only be called when something is selected.
 */
public abstract class RequiresSelectionAction extends HubAction {
    RequiresSelectionAction(ShortcutRegistry $shortcutRegistry) {
        super($shortcutRegistry);
    }

    /**
     * Adds the selection requirement on top of HubAction's accounts check. bypassesSelectionCheck
     * skips only that inherited check.
     */
    @Override
    public boolean accepts(int $i) {
        return super.accepts($i) && getHubActivity().getListController().hasSelectedItems();
    }
}
