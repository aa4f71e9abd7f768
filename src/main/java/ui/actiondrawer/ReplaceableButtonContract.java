package ui.actiondrawer;

/**
 * API for keeping track of replaced display of {@link ActionDrawerButton} or {@link ReplaceableButton}.
 */
public interface ReplaceableButtonContract extends ButtonContent {
    /**
     * Restores pre-replacement content and properties to button.
     */
    void restoreReplacement();

    /**
     * Sets the selected state of the button.
     *
     * @param selected {@code true} to set button as selected
     */
    void setSelected(boolean selected);

    /**
     * Returns whether the button is selected.
     *
     * @return {@code true} if the button is selected, {@code false} otherwise
     */
    boolean isSelected();
}
