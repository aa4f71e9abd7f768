package app.hub.shortcut;

/**
 * HubAction which can only be called when nothing is selected.
 */
public abstract class NoSelectionAction extends HubAction {
    public NoSelectionAction(ShortcutRegistry $shortcutRegistry) {
        super($shortcutRegistry);
    }

    @Override
    public boolean accepts(int $i) {
        // Also rejects while in action mode, even when nothing is selected.
        return super.accepts($i) && !getHubActivity().getListController().hasSelectedItems()
                && !getHubActivity().isInActionMode();
    }
}
