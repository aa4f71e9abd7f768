package selection;

/**
 * A list that can check its saved selection again once its rows are back.
 */
public interface SelectionRestorer {

    void restoreSelectionIfNeeded();
}
